/*
 * Turns a context-menu selection into per-project work. selectionChanged stores the latest
 * selection, and run later walks it, adapts each element to a project and hands the project to the
 * subclass's doRun. Errors are logged one project at a time, so one failure does not stop the
 * rest.
 */
package jp.gr.java_conf.ykhr.eclipse.plugin.autocp;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Project context-menu action: runs doRun for each selected project.
 */
public abstract class AutoCpAction implements IObjectActionDelegate {

    private ISelection selection;

    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    }

    public void selectionChanged(IAction action, ISelection selection) {
        this.selection = selection;
    }

    public void run(IAction action) {
        // Any other selection kind, including null before the first selectionChanged, makes run do
        // nothing.
        if (selection instanceof IStructuredSelection) {
            for (Object element : ((IStructuredSelection) selection).toList()) {
                // Elements that neither are nor adapt to a project come back null and are skipped.
                IProject project = Adapters.adapt(element, IProject.class);
                if (project != null) {
                    try {
                        doRun(project);
                    } catch (CoreException e) {
                        Activator.logError(e);
                    }
                }
            }
        }
    }

    protected abstract void doRun(IProject project) throws CoreException;
}
