/*
 * Lets a plugin object report directly whether it is currently active.
 */
package com.torvarex.plugin.interceptor;

/**
 * 支持一些额外配置
 */
public interface Supported {

    boolean isSupport();

}
