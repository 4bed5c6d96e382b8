/*
 * Makes a plugin jar's classes reachable by wrapping the current thread's context class loader in
 * a URLClassLoader over that jar. It then records the plugin in the manager's loaded map. Each
 * successful call nests one more loader on that thread.
 */
package com.torvarex.plugin.container;

import com.torvarex.plugin.code.Plugin;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads a plugin jar: puts it on the current thread's context class loader,
 * where the Spring context then finds its classes.
 */
public class JarPluginLoader implements PluginLoader {

    private static final Logger log = LoggerFactory.getLogger(JarPluginLoader.class);

    private final PluginManager pluginManager;

    public JarPluginLoader(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    @Override
    public void loadPlugin(Plugin plugin) {
        try {
            Thread thread = Thread.currentThread();
            URL[] urls = {plugin.getPath().toUri().toURL()};
            // The old loader becomes the parent, so classes visible before stay visible.
            thread.setContextClassLoader(new URLClassLoader(urls, thread.getContextClassLoader()));
            pluginManager.getPluginsLoaded().put(plugin.getPluginId(), plugin);
            log.info("插件 {} 已加载 : {}", plugin.getPluginId(), plugin.getPath());
        } catch (MalformedURLException e) {
            // toURL fails before the loader is swapped, so the thread's loader is unchanged and
            // the plugin stays out of the loaded map.
            log.error("插件 {} 不能够加载 : {}", plugin.getPluginId(), e.getMessage());
        }
    }
}
