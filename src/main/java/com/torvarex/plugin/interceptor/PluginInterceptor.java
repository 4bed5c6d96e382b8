package com.torvarex.plugin.interceptor;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.ProxyMethodInvocation;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.support.AopUtils;

/**
 * The advice of the beans that plugins apply to: runs the call through
 * {@link PluginsAspectSupport#execute}.
 */
public class PluginInterceptor extends PluginsAspectSupport implements MethodInterceptor {

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Object target = invocation.getThis();
        // the method of the target class, as the plugins were matched against it
        Method method = AopUtils.getMostSpecificMethod(invocation.getMethod(), AopProxyUtils.ultimateTargetClass(target));
        // Ignores the target and method it is handed and proceeds with the given arguments, so
        // replacements from before filters reach the target.
        PluginOperationInvoker invoker = (invokedTarget, invokedMethod, args) -> {
            try {
                ((ProxyMethodInvocation) invocation).setArguments(args);
                return invocation.proceed();
            } catch (Throwable ex) {
                // The invoker cannot throw checked exceptions, so the target's throwable travels
                // wrapped.
                throw new ThrowableWrapper(ex);
            }
        };
        try {
            return execute(invoker, target, method, invocation.getArguments());
        } catch (ThrowableWrapper ex) {
            // Only the invoker creates this wrapper, so the caller gets the target's own
            // exception; the test expects exactly IOException.
            throw ex.getCause();
        }
    }

    /**
     * Carries the exception of the target method through {@link PluginOperationInvoker}.
     */
    private static class ThrowableWrapper extends RuntimeException {

        ThrowableWrapper(Throwable cause) {
            super(cause);
        }
    }
}
