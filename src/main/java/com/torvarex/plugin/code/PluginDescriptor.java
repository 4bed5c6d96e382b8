/*
 * Holds a plugin's descriptor fields. Most fields can only be set here; only the id, name, version
 * and dependency list can be read back. The dependency list is created once and never reassigned,
 * so setDependencies refills it in place.
 */
package com.torvarex.plugin.code;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * What a plugin's plugin.xml says of it.
 */
public class PluginDescriptor {

    private String pluginId;

    private String pluginName;

    private String pluginDescription;

    /**
     * The tests store both plain versions such as 99.0.0 and constraint strings such as ">=" plus
     * the server version here.
     */
    private String version;

    private String requires;

    private String provider;

    private String license;

    private String readMe;

    private final List<PluginDependency> dependencies = new ArrayList<>();

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public void setPluginDescription(String pluginDescription) {
        this.pluginDescription = pluginDescription;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setRequires(String requires) {
        this.requires = requires;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public void setReadMe(String readMe) {
        this.readMe = readMe;
    }

    /**
     * Returns the live list, so a caller that adds to it changes this descriptor.
     */
    public List<PluginDependency> getDependencies() {
        return dependencies;
    }

    /**
     * @param dependencies the ids of the plugins depended on, comma-separated; may be null
     */
    public void setDependencies(String dependencies) {
        // Clearing first makes each call replace the earlier list. tokenizeToStringArray trims
        // tokens, drops empty ones and gives an empty array for null, so null yields no
        // dependencies and "a, ,b" yields two, a and b.
        this.dependencies.clear();
        for (String pluginId : StringUtils.tokenizeToStringArray(dependencies, ",")) {
            this.dependencies.add(new PluginDependency(pluginId));
        }
    }
}
