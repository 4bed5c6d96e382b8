/*
 * Plain holder pairing one plugin with a set of other plugins; the fields are package-visible, so
 * code in this package can bypass the setters.
 */
package com.torvarex.plugin.code;

import java.util.Set;

public class DependencyNode {

    Plugin plugin;

    Set<Plugin> sufPlugins;

    public void setPlugin(Plugin plugin) {
        this.plugin = plugin;
    }

    public void setSufPlugins(Set<Plugin> sufPlugins) {
        this.sufPlugins = sufPlugins;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public Set<Plugin> getSufPlugins() {
        return sufPlugins;
    }
}
