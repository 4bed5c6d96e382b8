/*
 * Supplies the class filter that decides which bean classes may be wrapped in a plugin proxy: a
 * class passes only when its package name starts with the prefix tested below.
 */
package com.torvarex.plugin.interceptor;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.ClassFilter;
import org.springframework.util.StringUtils;

/**
 * 用于切入插件的接口拦截类
 */
public abstract class PluginPointcut implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(PluginPointcut.class);

    /**
     * 获取需要拦截的包和类
     */
    public static ClassFilter getClassFilter() {
        return clazz -> {
            // Null classes, classes with no package and classes with an empty package name are all
            // rejected before the prefix test.
            if (null == clazz) {
                return false;
            }
            if (clazz.getPackage() == null) {
                return false;
            }
            if (StringUtils.isEmpty(clazz.getPackage().getName())) {
                return false;
            }
            if (clazz.getPackage().getName().startsWith("com.torvarex")) {
                return true;
            }
            return false;
        };
    }


}
