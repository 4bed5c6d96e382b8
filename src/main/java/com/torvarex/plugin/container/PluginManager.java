package com.torvarex.plugin.container;

import com.torvarex.plugin.code.DefaultDependencyManager;
import com.torvarex.plugin.code.DefaultVersionManager;
import com.torvarex.plugin.code.DependencyManager;
import com.torvarex.plugin.code.DependencyNode;
import com.torvarex.plugin.code.Plugin;
import com.torvarex.plugin.code.PluginDependency;
import com.torvarex.plugin.code.PluginDescriptor;
import com.torvarex.plugin.code.VersionManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 插件管理器: 扫描插件目录,读取plugin.xml文件并加载插件
 */
public class PluginManager {

    private static final Logger log = LoggerFactory.getLogger(PluginManager.class);

    private final Path pluginDirectory;
    // 插件列表
    private final Map<String, Plugin> plugins = new HashMap<>();
    // 已加载的插件
    private final Map<String, Plugin> pluginsLoaded = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    // 依赖性节点
    private final Map<String, DependencyNode> dependencyNodeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    // 未加载的插件
    private final Map<String, Plugin> pluginUnload = new HashMap<>();

    /**
     * Field defaults are set before the constructor scans, so a later setVersionManager does not
     * affect plugins already found.
     */
    private VersionManager versionManager = new DefaultVersionManager();

    private DependencyManager dependencyManager = new DefaultDependencyManager();

    private List<String> disabledPlugins = Collections.EMPTY_LIST;

    /**
     * Scanning and loading happen here, so even a bad directory or jar still yields a constructed,
     * possibly empty manager.
     */
    public PluginManager(File pluginDirectory, List disabledPlugins) {
        this.pluginDirectory = pluginDirectory.toPath();
        this.disabledPlugins = disabledPlugins;
        findPlugin();
    }

    public void findPlugin() {

        try {
            Path pluginsDirectory = getPluginDirectory();
            // A missing or unreadable directory is logged and leaves the manager with no plugins.
            if (!Files.isDirectory(pluginsDirectory) || !Files.isReadable(pluginsDirectory)) {
                log.error("不能够加载插件目录目录不存在或者目录不可读 : {}", pluginsDirectory);
                return;
            }

            // Only non-directory entries ending in .jar, in any letter case, are scanned; the
            // stream gives them in no fixed order.
            DirectoryStream<Path> ds = Files.newDirectoryStream(pluginsDirectory, (entry) -> {
                if (Files.isDirectory(entry)) {
                    return false;
                }
                String fileName = entry.getFileName().toString().toLowerCase();
                return fileName.endsWith(".jar");
            });

            ds.forEach(jarPath -> {

                // A failure on one jar is printed and skips only that jar, including a version
                // string the parser rejects.
                try {

                    // 判定是否需要加载
                    String fileName = jarPath.getFileName().toString();
                    log.debug("{} 被扫描到,开始进行组装插件", fileName);
                    JarFile jarFile = new JarFile(jarPath.toFile());
                    // 解析 plugin.xml文件
                    Plugin plugin = resolvePlugin(jarFile);
                    // 没有plugin.xml的jar包不是插件
                    if (plugin == null) {
                        // Returning from the lambda moves on to the next jar.
                        return;
                    }
                    //需要加载
                    if (dependencyManager.satisfies(plugin, this)) {
                        plugin.setPath(jarPath);
                        // Disabled entries match by id or by name and are tested after the version
                        // check, so they still go through it.
                        if (disabledPlugins.contains(plugin.getPluginId()) || disabledPlugins.contains(plugin.getPluginDescriptor().getPluginName())) {
                            log.info("{} 被扫描到,被禁止使用", fileName);
                        } else {
                            // Keys here are case-sensitive, unlike pluginsLoaded and
                            // dependencyNodeMap.
                            plugins.put(plugin.getPluginId(), plugin);
                        }

                    }
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            });


            // 挨个遍历
            plugins.forEach((id, plugin) -> {
                List<PluginDependency> dependencies = plugin.getPluginDescriptor().getDependencies();
                dependencies.forEach(dependency -> {

                });
            });

            //开始加载插件
            plugins.forEach((id, plugin) -> {

                // Load order follows HashMap iteration, not the order jars were scanned.
                JarPluginLoader jarPluginLoader = new JarPluginLoader(this);

                jarPluginLoader.loadPlugin(plugin);

            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 解析jar包中的plugin.xml文件,没有该文件时返回null
     *
     */
    private Plugin resolvePlugin(JarFile file) {

        InputStream inputStream = null;

        try {
            // A plugin.xml that fails to parse also ends in null, so that jar is treated as no
            // plugin.
            ZipEntry fileEntry = file.getEntry("plugin.xml");
            if (fileEntry == null) {
                return null;
            }
            if (log.isDebugEnabled()) {
                Enumeration<JarEntry> entries = file.entries();
                while (entries.hasMoreElements()) {
                    JarEntry jarEntry = entries.nextElement();
                    System.out.println(jarEntry.getName());
                }
            }
            inputStream = file.getInputStream(fileEntry);
            Properties prop = new Properties();
            // The file must use the Java properties XML format; any missing key leaves its field
            // null.
            prop.loadFromXML(inputStream);
            inputStream.close();

            String pluginId = prop.getProperty("pluginId");
            String pluginName = prop.getProperty("pluginName");
            String pluginDescription = prop.getProperty("pluginDescription");
            String version = prop.getProperty("version");
            String requires = prop.getProperty("requires");
            String provider = prop.getProperty("provider");
            String dependencies = prop.getProperty("dependencies");
            String readme = prop.getProperty("readme");
            String license = prop.getProperty("license");

            Plugin plugin = new Plugin();
            PluginDescriptor pluginDescriptor = new PluginDescriptor();
            pluginDescriptor.setPluginId(pluginId);
            pluginDescriptor.setPluginName(pluginName);
            pluginDescriptor.setPluginDescription(pluginDescription);
            pluginDescriptor.setVersion(version);
            pluginDescriptor.setRequires(requires);
            pluginDescriptor.setProvider(provider);
            pluginDescriptor.setLicense(license);
            pluginDescriptor.setDependencies(dependencies);
            pluginDescriptor.setReadMe(readme);
            plugin.setPluginDescriptor(pluginDescriptor);
            plugin.setPluginId(pluginId);
            return plugin;
        } catch (IOException e) {
            e.printStackTrace();
            log.error(e.getMessage());
        }
        return null;
    }


    public Path getPluginDirectory() {
        return pluginDirectory;
    }

    public Map<String, Plugin> getPluginsLoaded() {
        return pluginsLoaded;
    }

    public VersionManager getVersionManager() {
        return versionManager;
    }

    public void setVersionManager(VersionManager versionManager) {
        this.versionManager = versionManager;
    }

    public Map<String, Plugin> getPlugins() {
        return plugins;
    }
}
