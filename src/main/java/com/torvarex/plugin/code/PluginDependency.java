package com.torvarex.plugin.code;

/**
 * A plugin that another plugin depends on.
 */
public class PluginDependency {

    /**
     * Only the id is kept; no version constraint goes with it.
     */
    private final String pluginId;

    public PluginDependency(String pluginId) {
        this.pluginId = pluginId;
    }
}
