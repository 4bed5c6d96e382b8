package com.torvarex.plugin.container;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.util.StringUtils;

/**
 * The Spider server: loads the plugin jars of the directory named by the system property
 * {@code spider.plugin.dir} (default {@code plugins}), less the plugins whose ids or names
 * {@code spider.plugin.disabled} lists, comma-separated.
 */
public class SpiderServer {

    /**
     * Built eagerly, so a missing spider.properties next to this class fails class initialisation.
     */
    private static final SpiderServer instance = new SpiderServer();

    private final String version;

    private SpiderServer() {
        try {
            version = PropertiesLoaderUtils.loadProperties(new ClassPathResource("spider.properties", SpiderServer.class))
                    .getProperty("version");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static SpiderServer getInstance() {
        return instance;
    }

    public void init() {
        // Properties are read on each call, so they can be set just before init. A relative
        // directory resolves against the working directory.
        File pluginDirectory = new File(System.getProperty("spider.plugin.dir", "plugins"));
        // The empty default gives an empty list.
        List<String> disabled = Arrays.asList(StringUtils.tokenizeToStringArray(System.getProperty("spider.plugin.disabled", ""), ","));
        // The constructor does the loading; the manager is not kept here.
        new PluginManager(pluginDirectory, disabled);
    }

    public String getVersion() {
        return version;
    }
}
