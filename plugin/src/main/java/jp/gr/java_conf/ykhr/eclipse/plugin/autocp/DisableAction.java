/*
 * Removes the auto-classpath nature id from a project's description when the project has it,
 * keeping the other nature ids in their original order; a project without the nature is left
 * unchanged.
 */
package jp.gr.java_conf.ykhr.eclipse.plugin.autocp;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;

public class DisableAction extends AutoCpAction {

    @Override
    protected void doRun(IProject project) throws CoreException {
        if (project.hasNature("jp.gr.java_conf.ykhr.eclipse.plugin.autocpnature")) {
            IProjectDescription desc = project.getDescription();
            String[] ids = desc.getNatureIds();
            // The array is one slot smaller because hasNature has just confirmed that the id is
            // present.
            String[] newIds = new String[ids.length - 1];
            int cnt = 0;
            for (String id : ids) {
                if (!id.equals("jp.gr.java_conf.ykhr.eclipse.plugin.autocpnature")) {
                    newIds[cnt++] = id;
                }
            }
            desc.setNatureIds(newIds);
            project.setDescription(desc, null);
        }
    }

}
