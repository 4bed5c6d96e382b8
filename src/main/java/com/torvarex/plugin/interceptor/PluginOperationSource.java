package com.torvarex.plugin.interceptor;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collection;

/**
 * Interface used by {@link PluginInterceptor}.
 * Implementations know how to source plugin operations for a given method.
 */
public interface PluginOperationSource extends Serializable {

    /**
     * Return the collection of {@link PluginsOperation PluginsOperations} for this method,
     * or {@code null} if no plugin operation applies to the method.
     */
    Collection<PluginsOperation> getPluginOperations(Method method, Class<?> targetClass);

}
