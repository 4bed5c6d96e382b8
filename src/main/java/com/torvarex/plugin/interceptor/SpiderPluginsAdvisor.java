/*
 * Spring AOP advisor whose pointcut asks a PluginOperationSource which methods to intercept. The
 * pointcut's getOperationSource reads the field at call time, so a source set later through
 * setPluginOperationSource is the one used.
 */
package com.torvarex.plugin.interceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.Pointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.lang.Nullable;

public class SpiderPluginsAdvisor extends DefaultPointcutAdvisor {
    private static final Logger log = LoggerFactory.getLogger(SpiderPluginsAdvisor.class);

    private PluginOperationSource pluginOperationSource;

    private final PluginPointcut pointcut = new PluginPointcut() {
        @Override
        @Nullable
        protected PluginOperationSource getOperationSource() {
            return pluginOperationSource;
        }
    };

    /**
     * Return the pointcut that drives this advisor.
     */
    public Pointcut getPointcut() {
        // Overrides DefaultPointcutAdvisor's accessor, so this inner pointcut is returned even if
        // another one is passed to setPointcut.
        return this.pointcut;
    }


    public PluginOperationSource getPluginOperationSource() {
        return pluginOperationSource;
    }

    public void setPluginOperationSource(PluginOperationSource pluginOperationSource) {
        this.pluginOperationSource = pluginOperationSource;
    }
}
