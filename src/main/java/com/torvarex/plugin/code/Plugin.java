/*
 * Holds one plugin found in the plugin directory: the id it is registered under, its parsed
 * descriptor and the path of its jar, which JarPluginLoader turns into a class loader URL.
 */
package com.torvarex.plugin.code;

import java.nio.file.Path;

/**
 * A plugin jar and its descriptor.
 */
public class Plugin {

    /**
     * Key of the plugin in the manager's loaded map, and the id the tests check for.
     */
    private String pluginId;

    private PluginDescriptor pluginDescriptor;

    private Path path;

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public PluginDescriptor getPluginDescriptor() {
        return pluginDescriptor;
    }

    public void setPluginDescriptor(PluginDescriptor pluginDescriptor) {
        this.pluginDescriptor = pluginDescriptor;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }
}
