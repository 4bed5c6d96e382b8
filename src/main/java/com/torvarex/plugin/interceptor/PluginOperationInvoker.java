package com.torvarex.plugin.interceptor;

import java.lang.reflect.Method;

/**
 * Invokes the target method of a call that plugins apply to.
 */
public interface PluginOperationInvoker {

    /**
     * Declares no checked exceptions; PluginInterceptor tunnels the target's throwable through an
     * unchecked wrapper.
     */
    Object invoke(Object target, Method method, Object[] args);

}
