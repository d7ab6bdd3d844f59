package com.hp.oo.sdk.plugins;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

import com.hp.oo.sdk.plugins.abstracts.AbstractPluginRepoBuilderPlugin;

/**
 * Copies this plugin's own classpath, in repository layout, into the folder named by the user
 * property {@code destination}.
 */
@Mojo(name = "build-repo", requiresProject = false)
public class PluginRepoBuilderPlugin extends AbstractPluginRepoBuilderPlugin {

    @Parameter(defaultValue = "${session}", readonly = true)
    private MavenSession session;

    @Override
    protected MavenSession getMavenSession() {
        return session;
    }
}
