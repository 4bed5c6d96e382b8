/*
 * Fills a temporary directory with four jars and checks which of them PluginManager registers and
 * loads. The jars are the built example plugin, a jar without plugin.xml, a plugin whose version
 * is 99.0.0 and one with no version. Only the example plugin is expected to pass. Disabling can
 * match either its id or its name, and a missing directory leaves the context loader untouched.
 */
package com.torvarex.plugin.container;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.assertj.core.api.Assertions.assertThat;

class PluginManagerTest {

    @TempDir
    Path directory;

    private final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

    @BeforeEach
    void copyJars() throws IOException {
        // Depends on the build having already packaged the example jar into target/plugins.
        Files.copy(Paths.get("target/plugins/example-plugin.jar"), directory.resolve("example-plugin.jar"));
        try (OutputStream out = Files.newOutputStream(directory.resolve("library.jar"));
             JarOutputStream jar = new JarOutputStream(out)) {
            // Its only entry is not plugin.xml, which makes it a valid jar that is not a plugin.
            jar.putNextEntry(new JarEntry("readme.txt"));
        }
        // a plugin for a later version of the server, and one without a version
        writePluginJar("later", "99.0.0");
        writePluginJar("unversioned", null);
    }

    /**
     * Writes the descriptor as a java.util.Properties XML document named plugin.xml, holding
     * pluginId and, only when given, version.
     */
    private void writePluginJar(String pluginId, String version) throws IOException {
        try (OutputStream out = Files.newOutputStream(directory.resolve(pluginId + ".jar"));
             JarOutputStream jar = new JarOutputStream(out)) {
            jar.putNextEntry(new JarEntry("plugin.xml"));
            Properties descriptor = new Properties();
            descriptor.setProperty("pluginId", pluginId);
            if (version != null) {
                descriptor.setProperty("version", version);
            }
            // storeToXML leaves the stream open, and the try block closes the jar afterwards.
            descriptor.storeToXML(jar, null);
        }
    }

    @AfterEach
    void restoreClassLoader() {
        Thread.currentThread().setContextClassLoader(classLoader);
    }

    @Test
    void loadsTheJarsThatHavePluginXmlAndSuitTheServerVersion() throws ClassNotFoundException {
        PluginManager manager = new PluginManager(directory.toFile(), Collections.emptyList());
        // Both maps hold only the key "example", so library, later and unversioned were all left
        // out.
        assertThat(manager.getPlugins()).containsOnlyKeys("example");
        assertThat(manager.getPluginsLoaded()).containsOnlyKeys("example");
        Class.forName("com.torvarex.configure.ExamplePlugin", false, Thread.currentThread().getContextClassLoader());
    }

    @ParameterizedTest
    @ValueSource(strings = {"example", "Example plugin"})
    void skipsPluginsDisabledByIdOrName(String disabled) {
        PluginManager manager = new PluginManager(directory.toFile(), Collections.singletonList(disabled));
        assertThat(manager.getPlugins()).isEmpty();
        assertThat(manager.getPluginsLoaded()).isEmpty();
    }

    @Test
    void missingDirectoryLoadsNothing() {
        PluginManager manager = new PluginManager(directory.resolve("missing").toFile(), Collections.emptyList());
        assertThat(manager.getPluginsLoaded()).isEmpty();
        // An identity check that no URLClassLoader was installed when there was nothing to load.
        assertThat(Thread.currentThread().getContextClassLoader()).isSameAs(classLoader);
    }
}
