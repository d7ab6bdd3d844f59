/*
 * Declares a Maven goal named build-repo whose behaviour comes from the abstract base, handing the
 * base the running Maven session.
 */
package it;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

import com.hp.oo.sdk.plugins.abstracts.AbstractPluginRepoBuilderPlugin;

/**
 * requiresProject = false lets the goal run without a pom.xml.
 */
@Mojo(name = "build-repo", requiresProject = false)
public class ExtendingPlugin extends AbstractPluginRepoBuilderPlugin {

    /**
     * Maven injects the current session; readonly keeps users from setting it.
     */
    @Parameter(defaultValue = "${session}", readonly = true)
    private MavenSession session;

    @Override
    protected MavenSession getMavenSession() {
        return session;
    }
}
