/*
 * Contract for loading a single Plugin; implementations decide how the loading is done.
 */
package com.torvarex.plugin.container;

import com.torvarex.plugin.code.Plugin;

/**
 * 插件加载器
 *
 *
 */
public interface PluginLoader {

    void loadPlugin(Plugin plugin);

}
