/*
 * Contract for deciding whether a plugin can be accepted, given the manager's state.
 */
package com.torvarex.plugin.code;

import com.torvarex.plugin.container.PluginManager;

/**
 *
 * 定义插件之间的依赖关系
 *
 *
 */
public interface DependencyManager {

    boolean satisfies(Plugin plugin, PluginManager pluginManager);

}
