/*
 * Abstract base for one plugin method's operation. Subclasses fill a Builder through its setters
 * and pass it to the constructor, which copies its five values into final fields. The order is
 * exposed through Ordered, so operations can be sorted by their plugin's order; the chain test in
 * SpiderPluginsTest depends on that.
 */
package com.torvarex.plugin.interceptor;

import java.lang.reflect.Method;

import org.springframework.core.Ordered;

/**
 * Base class of the plugin operations: a method of a plugin bean, the
 * expression of the methods it applies to and the order of its plugin.
 */
public abstract class PluginsOperation implements Ordered {

    /**
     * Boxed, and getOrder unboxes it, so an operation built without setOrder throws
     * NullPointerException when asked for its order or sorted.
     */
    private final Integer order;

    private final Class<?> targetClass;

    private final Method method;

    private final Object object;

    private final String express;

    protected PluginsOperation(Builder b) {
        this.order = b.order;
        this.targetClass = b.targetClass;
        this.method = b.method;
        this.object = b.object;
        this.express = b.express;
    }

    @Override
    public int getOrder() {
        return order;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    public Method getMethod() {
        return method;
    }

    public Object getObject() {
        return object;
    }

    public String getExpress() {
        return express;
    }

    /**
     * Mutable and unchecked: any field may be left null. The constructor copies the values rather
     * than keeping the builder, so later setter calls do not reach operations already built.
     */
    public abstract static class Builder {

        private Integer order;

        private Class<?> targetClass;

        private Method method;

        private Object object;

        private String express;

        public void setOrder(Integer order) {
            this.order = order;
        }

        public void setTargetClass(Class<?> targetClass) {
            this.targetClass = targetClass;
        }

        public void setMethod(Method method) {
            this.method = method;
        }

        public void setObject(Object object) {
            this.object = object;
        }

        public void setExpress(String express) {
            this.express = express;
        }
    }
}
