/*
 * Spring listener that logs a separator and calls SpiderServer init when the
 * ApplicationStartingEvent is published.
 */
package com.torvarex.plugin.configuration;

import com.torvarex.plugin.container.SpiderServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationStartingEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * SpringBoot 启动时初始化 SpiderServer
 */
@Component
public class ApplicationStartedEventListener implements ApplicationListener<ApplicationStartingEvent> {

    private static final Logger log = LoggerFactory.getLogger(ApplicationStartedEventListener.class);

    @Override
    public void onApplicationEvent(ApplicationStartingEvent applicationStartingEvent) {
        log.info("----------------------------");
        log.debug("开始启动spiderServer,并且加载相关的信息");
        // SpiderApplicationContextInitializer and SpiderServletContextListener make this same init
        // call, so each registered entry point triggers it.
        SpiderServer.getInstance().init();
    }
}
