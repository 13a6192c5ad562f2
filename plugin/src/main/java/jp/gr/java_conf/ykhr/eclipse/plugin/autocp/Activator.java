/*
 * Gives the plug-in one way to report a failed CoreException: its status goes to the platform log
 * kept for this bundle.
 */
package jp.gr.java_conf.ykhr.eclipse.plugin.autocp;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;

/** The plug-in's activator. */
public class Activator extends Plugin {

    /** Writes the exception's status to this plug-in's log, the Eclipse error log. */
    public static void logError(CoreException e) {
        Platform.getLog(Activator.class).log(e.getStatus());
    }
}
