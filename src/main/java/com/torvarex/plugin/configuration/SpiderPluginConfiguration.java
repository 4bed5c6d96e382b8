/*
 * Spring configuration imported by EnableSpiderPlugins; it scans the com.torvarex.configure
 * package and registers a SpiderBeanFactoryProcessor bean.
 */
package com.torvarex.plugin.configuration;

import com.torvarex.plugin.interceptor.SpiderBeanFactoryProcessor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 *
 * Spider插件的配置
 *
 *
 */
@Configuration
@ComponentScan(basePackages = "com.torvarex.configure")
public class SpiderPluginConfiguration {

    /**
     * Each context that imports this configuration gets the processor instance created here.
     */
    @Bean
    public SpiderBeanFactoryProcessor spiderBeanFactoryProcessor(){
        return new SpiderBeanFactoryProcessor();
    }
}
