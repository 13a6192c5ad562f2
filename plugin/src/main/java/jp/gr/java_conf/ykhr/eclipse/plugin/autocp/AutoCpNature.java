/*
 * Marks a project as one the AutoCP code acts on. The platform hands over the owning project
 * through setProject, and adding or removing the nature does no setup.
 */
package jp.gr.java_conf.ykhr.eclipse.plugin.autocp;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * The AutoCP nature; LibraryManager acts only in projects that have it.
 */
public class AutoCpNature implements IProjectNature {

    private IProject project;

    public void configure() {
    }

    public void deconfigure() {
    }

    public IProject getProject() {
        return project;
    }

    public void setProject(IProject project) {
        this.project = project;
    }
}
