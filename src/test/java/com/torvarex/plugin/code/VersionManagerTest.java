/*
 * Checks version matching in two ways. DefaultVersionManager is tested on constraints joined by
 * "&". DefaultDependencyManager is tested on a plugin's version field, first against the server
 * version and then against a plugin registered with a manager built over an empty temporary
 * directory.
 */
package com.torvarex.plugin.code;

import com.torvarex.plugin.container.PluginManager;
import com.torvarex.plugin.container.SpiderServer;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

class VersionManagerTest {

    @Test
    void versionManagerChecksSemverConstraints() {
        VersionManager versionManager = new DefaultVersionManager();
        assertThat(versionManager.satisfies(">=1.0.0 & <2.0.0", "1.4.2")).isTrue();
        assertThat(versionManager.satisfies(">=2.0.0", "1.4.2")).isFalse();
    }

    @Test
    void dependencyManagerChecksThePluginVersionAgainstTheServerAndTheLoadedPlugin(@TempDir Path directory) {
        // Read from spider.properties, so the constraints follow whatever version the build
        // supplies.
        String serverVersion = SpiderServer.getInstance().getVersion();
        PluginManager pluginManager = new PluginManager(directory.toFile(), Collections.emptyList());
        DependencyManager dependencyManager = new DefaultDependencyManager();
        // ">=" the server version holds and ">" it does not, which pins the comparison to the
        // exact server version.
        assertThat(dependencyManager.satisfies(plugin(">=" + serverVersion), pluginManager)).isTrue();
        assertThat(dependencyManager.satisfies(plugin(">" + serverVersion), pluginManager)).isFalse();
        // Registering a plugin whose version is 99.0.0 leaves the ">=" check passing but makes
        // "<99.0.0" fail.
        pluginManager.getPlugins().put("a", plugin("99.0.0"));
        assertThat(dependencyManager.satisfies(plugin(">=" + serverVersion), pluginManager)).isTrue();
        assertThat(dependencyManager.satisfies(plugin("<99.0.0"), pluginManager)).isFalse();
    }

    /**
     * The id is always "a", and the version string is used both as a plain version and as a
     * constraint.
     */
    private static Plugin plugin(String version) {
        PluginDescriptor descriptor = new PluginDescriptor();
        descriptor.setPluginId("a");
        descriptor.setVersion(version);
        Plugin plugin = new Plugin();
        plugin.setPluginId("a");
        plugin.setPluginDescriptor(descriptor);
        return plugin;
    }
}
