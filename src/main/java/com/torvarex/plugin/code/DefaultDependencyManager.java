/*
 * Decides whether a plugin may be accepted by running its descriptor version through the manager's
 * VersionManager. The plugin must first match the running server version, and, if a plugin with
 * the same ID is already registered, must then also match that plugin's version.
 */
package com.torvarex.plugin.code;

import com.torvarex.plugin.container.PluginManager;
import com.torvarex.plugin.container.SpiderServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDependencyManager implements DependencyManager{

     private static final Logger log = LoggerFactory.getLogger(DefaultDependencyManager.class);


    @Override
    public boolean satisfies(Plugin plugin, PluginManager pluginManager) {
        VersionManager versionManager = pluginManager.getVersionManager();
        log.info("开始插件检查 ID: {} ,Name : {} ",plugin.getPluginDescriptor().getPluginId(),plugin.getPluginDescriptor().getPluginName());
        String version = SpiderServer.getInstance().getVersion();
        //spider目前的版本是否能够支持
        boolean satisfies = versionManager.satisfies(plugin.getPluginDescriptor().getVersion(), version);
        // A failed server-version check returns false at once, without looking at registered
        // plugins.
        if(satisfies){

            //现在去查看已经存在的Plugin 是否和我的有交集
            if(pluginManager.getPlugins().containsKey(plugin.getPluginId())){
                // With the ID already present, acceptance depends only on the existing plugin's
                // version satisfying the new plugin's version, which is passed as the constraint.
                return compare(plugin, pluginManager.getPlugins().get(plugin.getPluginId()), versionManager);
            }else{
                return true;
            }
        }



        return false;
    }

    private boolean compare(Plugin plugin, Plugin existing, VersionManager versionManager){
        log.debug("当前的插件的版本是 : {} , 已存在的插件的版本是 {} ",plugin.getPluginDescriptor().getVersion() ,existing.getPluginDescriptor().getVersion());
        return versionManager.satisfies(plugin.getPluginDescriptor().getVersion(),
                existing.getPluginDescriptor().getVersion());
    }

}
