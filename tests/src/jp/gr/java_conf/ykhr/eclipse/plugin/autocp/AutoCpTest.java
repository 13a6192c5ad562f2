/*
 * Drives the plug-in inside a running platform and checks its effects through the JDT model. Setup
 * registers an adapter from projects to Java elements, turns off auto-building and starts the
 * LibraryManager startup extension by hand. The helpers create projects with lib folders, add
 * empty files and build, so a test decides when builds happen. The tests then compare raw
 * classpaths and nature lists.
 */
package jp.gr.java_conf.ykhr.eclipse.plugin.autocp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.*;

import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.*;
import org.eclipse.jdt.core.*;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IStartup;
import org.junit.jupiter.api.*;

public class AutoCpTest {

    private static final String NATURE = "jp.gr.java_conf.ykhr.eclipse.plugin.autocpnature";
    private static final IWorkspace WORKSPACE = ResourcesPlugin.getWorkspace();

    @BeforeAll
    public static void playJdtUiAndTheWorkbench() throws CoreException {
        // Makes any IProject adaptable to IJavaElement by wrapping it with JavaCore.create.
        Platform.getAdapterManager().registerAdapters(new IAdapterFactory() {
            public <T> T getAdapter(Object adaptable, Class<T> adapterType) {
                return adapterType.cast(JavaCore.create((IProject) adaptable));
            }

            public Class<?>[] getAdapterList() {
                return new Class<?>[] {IJavaElement.class};
            }
        }, IProject.class);
        IWorkspaceDescription desc = WORKSPACE.getDescription();
        // With auto-building off, resource changes reach the build-time listeners only through the
        // explicit build() calls, so each assertion follows a known build.
        desc.setAutoBuilding(false);
        WORKSPACE.setDescription(desc);
        ((IStartup) extension("org.eclipse.ui.startup", "LibraryManager")).earlyStartup();
    }

    @Test
    public void librariesInLibFollowTheClasspath() throws CoreException {
        IProject project = project("P", JavaCore.NATURE_ID, NATURE);
        List<IClasspathEntry> expected = classpath(project);
        // Each added archive is expected at the end of the existing raw classpath, in the order
        // the files arrive.
        expected.add(add(project, "lib/a.jar"));
        expected.add(add(project, "lib/b.zip"));
        assertEquals(expected, classpath(project));

        project.getFile("lib/a.jar").delete(true, null);
        build();
        // Index size-2 is a.jar. After the original entries come a.jar and then b.zip, so a.jar is
        // second from the end.
        expected.remove(expected.size() - 2);
        assertEquals(expected, classpath(project));
    }

    @Test
    public void otherFilesAndProjectsAreLeftAloneAndErrorsLogged() throws CoreException {
        IProject project = project("Q", JavaCore.NATURE_ID, NATURE);
        IProject plain = project("R", JavaCore.NATURE_ID);
        // The raw classpath is replaced by a single entry for lib/e.jar before that file exists,
        // so adding the file later must not list it twice.
        IClasspathEntry[] listed = {JavaCore.newLibraryEntry(project.getFile("lib/e.jar").getFullPath(), null, null)};
        JavaCore.create(project).setRawClasspath(listed, null);
        List<IClasspathEntry> plainBefore = classpath(plain);
        add(project, "lib/sub/c.jar");
        add(project, "lib/d.txt");
        add(project, "lib/e.jar");
        add(plain, "lib/x.jar");
        // Only the preset entry remains. A jar in lib/sub, a .txt file and a jar already listed
        // add nothing, and R lacks the AutoCP nature.
        assertEquals(Arrays.asList(listed), classpath(project));
        assertEquals(plainBefore, classpath(plain));

        // A one-element array lets the anonymous listener raise a counter that the test reads
        // afterwards.
        final int[] logged = {0};
        ILogListener listener = new ILogListener() {
            public void logging(IStatus status, String plugin) {
                // Only statuses with the JDT element-does-not-exist code are counted, so unrelated
                // log traffic does not change the result.
                if (status.getCode() == IJavaModelStatusConstants.ELEMENT_DOES_NOT_EXIST) {
                    logged[0]++;
                }
            }
        };
        Platform.addLogListener(listener);
        // Without the Java nature the project has no classpath to read.
        add(project("S", NATURE), "lib/a.jar");
        Platform.removeLogListener(listener);
        assertEquals(1, logged[0]);
    }

    @Test
    public void actionsSwitchTheNature() throws CoreException {
        IProject project = project("T", JavaCore.NATURE_ID);
        // Each action runs twice to show it is idempotent: enabling appends the nature once, and
        // disabling leaves only the Java nature.
        run("EnableAction", project, JavaCore.NATURE_ID, NATURE);
        run("EnableAction", project, JavaCore.NATURE_ID, NATURE);
        run("DisableAction", project, JavaCore.NATURE_ID);
        run("DisableAction", project, JavaCore.NATURE_ID);
    }

    private static Object extension(String point, String className) throws CoreException {
        for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(point)) {
            // An extension with no child elements is checked itself; otherwise each child's class
            // attribute is checked.
            for (IConfigurationElement c : e.getChildren().length == 0 ? new IConfigurationElement[] {e}
                    : e.getChildren()) {
                if (("jp.gr.java_conf.ykhr.eclipse.plugin.autocp." + className).equals(c.getAttribute("class"))) {
                    return c.createExecutableExtension("class");
                }
            }
        }
        // Failing with the class name shows which contribution could not be found.
        throw new AssertionError(className);
    }

    private static void run(String className, IProject project, String... natures) throws CoreException {
        IObjectActionDelegate action = (IObjectActionDelegate) extension("org.eclipse.ui.popupMenus", className);
        // The action gets a null IAction, which AutoCpAction's selectionChanged and run never use.
        // Selecting only this project makes run act on it alone.
        action.selectionChanged(null, new StructuredSelection(project));
        action.run(null);
        assertArrayEquals(natures, project.getDescription().getNatureIds());
    }

    private static IProject project(String name, String... natures) throws CoreException {
        IProjectDescription desc = WORKSPACE.newProjectDescription(name);
        desc.setNatureIds(natures);
        IProject project = WORKSPACE.getRoot().getProject(name);
        project.create(desc, null);
        project.open(null);
        // Every project gets lib and lib/sub, so a test can drop files at either level.
        project.getFolder("lib").create(true, true, null);
        project.getFolder("lib/sub").create(true, true, null);
        // Building right after creation processes the project's own setup before the test adds its
        // files.
        build();
        return project;
    }

    /** Puts an empty file into the project, then builds: PRE_BUILD comes with a build. */
    private static IClasspathEntry add(IProject project, String path) throws CoreException {
        project.getFile(path).create(new ByteArrayInputStream(new byte[0]), true, null);
        build();
        // Returns the entry the test expects for the file: a library entry with a workspace path
        // such as /P/lib/a.jar and no source attachment.
        return JavaCore.newLibraryEntry(project.getFullPath().append(path), null, null);
    }

    private static List<IClasspathEntry> classpath(IProject project) throws CoreException {
        // Copying into an ArrayList gives a list that tests can change and compare with equals.
        return new ArrayList<IClasspathEntry>(Arrays.asList(JavaCore.create(project).getRawClasspath()));
    }

    private static void build() throws CoreException {
        WORKSPACE.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
    }
}
