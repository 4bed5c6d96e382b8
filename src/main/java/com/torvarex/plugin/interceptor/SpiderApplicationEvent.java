package com.torvarex.plugin.interceptor;

import java.lang.reflect.Method;

import org.springframework.context.ApplicationEvent;

/**
 * Event of a plugin listener: the listener method, the plugin bean it belongs to
 * and the arguments of the call it listens to.
 */
public class SpiderApplicationEvent extends ApplicationEvent {

    private final Method method;

    private final Object target;

    private final Object[] args;

    public SpiderApplicationEvent(Method method, Object target, Object[] args) {
        // The plugin bean is also the event source, so getSource and getTarget return the same
        // object.
        super(target);
        this.method = method;
        this.target = target;
        // Stored as given, not copied.
        this.args = args;
    }

    public Method getMethod() {
        return method;
    }

    public Object getTarget() {
        return target;
    }

    public Object[] getArgs() {
        return args;
    }
}
