/*
 * Servlet listener, registered through @WebListener, that calls SpiderServer init when the web
 * application's servlet context starts; shutdown does nothing.
 */
package com.torvarex.plugin.configuration;

import com.torvarex.plugin.container.SpiderServer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebListener
public class SpiderServletContextListener implements ServletContextListener {

    private static final Logger log = LoggerFactory.getLogger(SpiderServletContextListener.class);

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        // The separator goes to standard output, while the next message goes to the logger at
        // debug level.
        System.out.println("----------------------------");
        log.debug("开始启动spiderServer,并且加载相关的信息");

        SpiderServer.getInstance().init();

    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {

    }
}
