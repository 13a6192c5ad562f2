/*
 * Adds the AutoCP nature to a project by appending its id to the project's nature list and saving
 * the changed description.
 */
package jp.gr.java_conf.ykhr.eclipse.plugin.autocp;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;

public class EnableAction extends AutoCpAction {

    @Override
    protected void doRun(IProject project) throws CoreException {
        // The check keeps a repeat run from adding the id twice. The test runs it twice and
        // expects one copy.
        if (!project.hasNature("jp.gr.java_conf.ykhr.eclipse.plugin.autocpnature")) {
            IProjectDescription desc = project.getDescription();
            String[] ids = desc.getNatureIds();
            String[] newIds = new String[ids.length + 1];
            System.arraycopy(ids, 0, newIds, 0, ids.length);
            newIds[ids.length] = "jp.gr.java_conf.ykhr.eclipse.plugin.autocpnature";
            desc.setNatureIds(newIds);
            project.setDescription(desc, null);
        }
    }

}
