/*
 * Registers a workspace listener at workbench startup. Before each build, it keeps the raw
 * classpath of projects with the auto-classpath nature in step with the jar and zip files directly
 * inside their top-level lib folder. The delta visitor picks out added or removed files that pass
 * isTargetLibrary. removeClasspath then drops the matching library entry, or addClasspath appends
 * one if it is absent. Both rebuild the entry list and pass it to setClasspath, which writes the
 * whole raw classpath back.
 */
package jp.gr.java_conf.ykhr.eclipse.plugin.autocp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.ui.IStartup;

/**
 * ライブラリ配置ディレクトリを監視し、変更を反映します。
 */
public class LibraryManager implements IStartup{

    /**
     * This is compared with getFileExtension using equals, so matching is case-sensitive: a.JAR is
     * ignored.
     */
    private static final List<String> LIB_EXT = Collections.unmodifiableList(Arrays.asList("jar", "zip"));

    private static final String LIBRARY_DIR_NAME = "lib";

    public void earlyStartup() {
        // The listener is registered for PRE_BUILD only, so the classpath changes before the build
        // that follows the file change.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(new IResourceChangeListener() {
            public void resourceChanged(IResourceChangeEvent event) {
                try {
                    event.getDelta().accept(new IResourceDeltaVisitor() {
                        public boolean visit(IResourceDelta delta) throws CoreException {
                            // Kinds are tested as bits. A delta that is neither added nor removed,
                            // such as a content change, falls through to return true, so its
                            // children are still visited.
                            final boolean isRemoved = (delta.getKind() & IResourceDelta.REMOVED) != 0;
                            final boolean isAdded = (delta.getKind() & IResourceDelta.ADDED) != 0;
                            if (isRemoved || isAdded) {
                                IResource resource = delta.getResource();
                                // The getType mask keeps folders and projects out before the IFile
                                // cast.
                                if ((resource.getType() & IResource.FILE) != 0 && isTargetLibrary((IFile) resource)) {
                                    if (isRemoved) {
                                        removeClasspath((IFile) resource);
                                    } else if (isAdded) {
                                        addClasspath((IFile) resource);
                                    }
                                    return false;
                                }
                            }
                            return true;
                        }
                    });
                } catch (CoreException e) {
                    Activator.logError(e);
                }
            }
        }, IResourceChangeEvent.PRE_BUILD);
    }

    private boolean isTargetLibrary(IFile file) throws CoreException {
        IProject project = file.getProject();
        IPath dirPath = file.getParent().getFullPath();
        IPath libPath = project.getFullPath().append(LIBRARY_DIR_NAME);
        // exists() is checked before hasNature, which cannot be asked of a missing project. Only
        // files whose parent is exactly the project's lib folder qualify: /P/lib/a.jar matches,
        // but /P/lib/sub/a.jar does not.
        if (project.exists()
                && project.hasNature("jp.gr.java_conf.ykhr.eclipse.plugin.autocpnature")
                && LIB_EXT.contains(file.getFileExtension())
                && dirPath.equals(libPath)) {
            return true;
        }
        return false;
    }
    private void removeClasspath(IFile resource) throws JavaModelException {
        IProject project = resource.getProject();
        IJavaProject javaProject = (IJavaProject) project.getAdapter(IJavaElement.class);
        IClasspathEntry[] classpathEntries = javaProject.getRawClasspath();
        if (classpathEntries == null) {
            return;
        }
        List<IClasspathEntry> newEntries = new ArrayList<IClasspathEntry>();
        // An entry is matched by kind CPE_LIBRARY and full workspace path, the same key
        // addClasspath uses.
        for (IClasspathEntry entrie : classpathEntries) {
            // 削除対象以外のエントリのみ残す
            if (!(entrie.getEntryKind() == IClasspathEntry.CPE_LIBRARY
                    && entrie.getPath().equals(resource.getFullPath()))) {
                newEntries.add(entrie);
            }
        }
        // The classpath is written back even when no entry matched.
        setClasspath(javaProject, newEntries);
    }

    private void addClasspath(IFile resource) throws JavaModelException {
        IProject project = resource.getProject();
        IJavaProject javaProject = (IJavaProject) project.getAdapter(IJavaElement.class);
        IClasspathEntry[] classpathEntries = javaProject.getRawClasspath();
        if (classpathEntries == null) {
            classpathEntries = new IClasspathEntry[0];
        }

        boolean exist = false;
        List<IClasspathEntry> newEntries = new ArrayList<IClasspathEntry>();
        // Every existing entry is copied whether or not it matches, so the order is kept and any
        // new entry goes last.
        for (IClasspathEntry entrie : classpathEntries) {
            if (entrie.getEntryKind() == IClasspathEntry.CPE_LIBRARY
                    && entrie.getPath().equals(resource.getFullPath())) {
                exist = true;
            }
            newEntries.add(entrie);
        }
        // If the library is already listed, nothing is written, so a repeated ADDED event adds no
        // duplicate.
        if (!exist) {
            // The null source attachment path and root give a plain library entry for the file's
            // workspace path, such as /P/lib/a.jar.
            IClasspathEntry entry = JavaCore.newLibraryEntry(
                    resource.getFullPath(), null, null);
            newEntries.add(entry);
            setClasspath(javaProject, newEntries);
        }
    }

    private void setClasspath(IJavaProject javaProject,
            List<IClasspathEntry> newEntries) throws JavaModelException {
        IClasspathEntry[] entries = new IClasspathEntry[newEntries.size()];
        newEntries.toArray(entries);
        // This replaces the whole raw classpath in one call, with no progress monitor.
        javaProject.setRawClasspath(entries, null);
    }
}
