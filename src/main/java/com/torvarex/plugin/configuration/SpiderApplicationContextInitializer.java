/*
 * Context initializer that logs a banner and calls SpiderServer init while a Spring application
 * context is being initialized, which happens before that context is refreshed.
 */
package com.torvarex.plugin.configuration;

import com.torvarex.plugin.container.SpiderServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

public class SpiderApplicationContextInitializer implements ApplicationContextInitializer {

    private static final Logger log = LoggerFactory.getLogger(SpiderApplicationContextInitializer.class);

    @Override
    public void initialize(ConfigurableApplicationContext configurableApplicationContext) {
        log.info("---------------------------------");
        log.info("-------启动spdier插件的功能-------");
        // This is the same getInstance().init() call made by the startup and servlet listeners.
        SpiderServer.getInstance().init();
    }
}
