/*
 * Runs a proxied method call through its plugin operations in a fixed order: before filters, then
 * listener events, then the target method, then after filters. execute asks the configured
 * PluginOperationSource for the operations of the method and target class, builds one context per
 * operation grouped by operation type, and falls back to a plain invocation when none apply.
 * Before filters may replace the argument array, which is passed along to later filters and into
 * the call; after filters replace the return value one after another. Each plugin is first checked
 * with findSupport, which can evaluate a bean expression against the factory given to
 * setBeanFactory.
 */
package com.torvarex.plugin.interceptor;

import com.torvarex.plugin.annotation.Support;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanExpressionContext;
import org.springframework.beans.factory.config.BeanExpressionResolver;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.event.ApplicationEventMulticaster;
import org.springframework.context.expression.AnnotatedElementKey;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestScope;

/**
 * Base class for plugin aspects, such as the {@link PluginInterceptor}.
 * Runs the before filters, the target method and then the after filters.
 */
public abstract class PluginsAspectSupport {

    private static final Logger log = LoggerFactory.getLogger(PluginsAspectSupport.class);

    private PluginOperationSource pluginOperationSource;

    private ConfigurableBeanFactory beanFactory;

    private BeanExpressionContext expressionContext;


    public void setBeanFactory(ConfigurableBeanFactory beanFactory) throws BeansException {
        this.expressionContext = (beanFactory != null ? new BeanExpressionContext(beanFactory, new RequestScope()) : null);
        this.beanFactory = beanFactory;
    }


    /**
     * Invoke the method, applying the plugin filters that match it.
     *
     * @param invoker    the invoker
     * @param target     target instance
     * @param method     the method to invoke
     * @param args       the arguments of the method
     * @return the returned value of the method execution
     */
    protected Object execute(PluginOperationInvoker invoker, Object target, Method method, Object[] args) {
        Class<?> targetClass = getTargetClass(target);
        // An operation source must have been set; a null or empty result means no plugin applies
        // and the call goes straight to the invoker.
        Collection<PluginsOperation> operations = getPluginOperationSource().getPluginOperations(method, targetClass);
        if (!CollectionUtils.isEmpty(operations)) {
            return execute(invoker, new PluginsOperationContexts(operations, method, args, target, targetClass),
                    new OperationContext(target, method, args));
        }
        return invoker.invoke(target, method, args);
    }

    /**
     * Order matters: listeners see the arguments already replaced by before filters, and after
     * filters run only when invokeOperation returns normally, since an exception from the target
     * skips them.
     */
    private Object execute(PluginOperationInvoker invoker, PluginsOperationContexts contexts, OperationContext operationContext) {
        // before filter
        Object[] args = processBeforeFilter(contexts.get(SpiderBeforeOperation.class), operationContext);
        // 重置参数
        operationContext.setArgs(args);
        // listeners
        publishListenerEvents(contexts.get(SpiderListenerOperation.class), args);
        Object returnValue = invokeOperation(invoker, operationContext);
        //after filter
        return processAfterFilter(contexts.get(SpiderAfterOperation.class), returnValue);
    }

    /**
     * 处理before过滤器
     *
     * @param contexts         before过滤器的集合
     * @param operationContext execute上下文对象
     * @return 替换后的参数
     */
    private Object[] processBeforeFilter(Collection<PluginsOperationContext> contexts, OperationContext operationContext) {
        Object[] args = operationContext.getArgs();
        // 先执行before过滤器
        for (PluginsOperationContext context : contexts) {
            // The array is passed along the loop: with filters A then B, if A returns a new
            // Object[] then B and the target receive A's array, while any other return keeps the
            // current array.
            context.setArgs(args);
            SpiderBeforeOperation operation = (SpiderBeforeOperation) context.getOperation();
            if (findSupport(operation.getObject())) {
                args = performBeforeFilter(context, operation);
            }
        }
        return args;
    }

    /**
     * Publish a {@link SpiderApplicationEvent} for each supported listener, with the arguments of the call.
     */
    private void publishListenerEvents(Collection<PluginsOperationContext> contexts, Object[] args) {
        // Each event carries the listener's method and plugin object plus the current arguments;
        // the multicaster bean is looked up from the factory for every event and decides which
        // application listeners receive it.
        for (PluginsOperationContext context : contexts) {
            PluginsOperation operation = context.getOperation();
            if (findSupport(operation.getObject())) {
                beanFactory.getBean(AbstractApplicationContext.APPLICATION_EVENT_MULTICASTER_BEAN_NAME, ApplicationEventMulticaster.class)
                        .multicastEvent(new SpiderApplicationEvent(operation.getMethod(), operation.getObject(), args));
            }
        }
    }

    /**
     * Each supported after filter's return value becomes the result handed to the next one and the
     * last is returned to the caller; with no supported after filter the target's own value comes
     * back unchanged.
     */
    private Object processAfterFilter(Collection<PluginsOperationContext> contexts, Object result) {
        Object currentResult = result;
        for (PluginsOperationContext context : contexts) {
            SpiderAfterOperation operation = (SpiderAfterOperation) context.getOperation();
            if (findSupport(operation.getObject())) {
                currentResult = performAfterFilter(context, operation, currentResult);
            }
        }
        return currentResult;
    }

    /**
     * The filter method is invoked on the bean the factory returns for the plugin's class, not on
     * the object stored in the operation; an exception from the filter ends the whole call.
     */
    private Object[] performBeforeFilter(PluginsOperationContext context, SpiderBeforeOperation operation) {
        Object bean = beanFactory.getBean(operation.getTargetClass());
        Object returned = ReflectionUtils.invokeMethod(context.getOperation().getMethod(),
                bean,
                context.getArgs());
        if (returned instanceof Object[]) {
            // 返回的是参数，替换掉原来的参数
            return (Object[]) returned;
        }
        // A null, void or non-array return keeps the arguments this filter was given.
        return context.getArgs();
    }

    private Object performAfterFilter(PluginsOperationContext context, SpiderAfterOperation operation, Object result) {
        Object bean = beanFactory.getBean(operation.getTargetClass());
        // The current result is appended as the last argument, e.g. args [a, b] and result r give
        // the call (a, b, r); these args are the ones the contexts were built with, not the array
        // replaced by before filters.
        return ReflectionUtils.invokeMethod(context.getOperation().getMethod(),
                bean,
                ArrayUtils.add(context.getArgs(), result));
    }

    /**
     * Protected hook for subclasses; it uses the arguments held in the operation context, which
     * may have been replaced by before filters.
     */
    protected Object invokeOperation(PluginOperationInvoker invoker, OperationContext operationContext) {
        return invoker.invoke(operationContext.getTarget(), operationContext.getMethod(), operationContext.getArgs());
    }


    /**
     * Mutable holder for the intercepted call; only its arguments change, once the before filters
     * have run.
     */
    private class OperationContext {

        private Object target;

        private Method method;

        private Object[] args;

        public OperationContext(Object target, Method method, Object[] args) {
            this.target = target;
            this.method = method;
            this.args = args;
        }

        public Object getTarget() {
            return target;
        }

        public void setTarget(Object target) {
            this.target = target;
        }

        public Method getMethod() {
            return method;
        }

        public void setMethod(Method method) {
            this.method = method;
        }

        public Object[] getArgs() {
            return args;
        }

        public void setArgs(Object[] args) {
            this.args = args;
        }
    }


    /**
     * A simple holder for the operation contexts, grouped by operation type.
     */
    private class PluginsOperationContexts {

        /**
         * Keyed by each operation's exact runtime class, so a lookup with
         * SpiderBeforeOperation.class finds only operations of exactly that type; the linked map
         * keeps the source's order within each type.
         */
        private final MultiValueMap<Class<? extends PluginsOperation>, PluginsOperationContext> contexts;

        public PluginsOperationContexts(Collection<? extends PluginsOperation> operations, final Method method,
                                        final Object[] args, final Object target, final Class<?> targetClass) {

            this.contexts = new LinkedMultiValueMap<>();
            for (PluginsOperation operation : operations) {
                this.contexts.add(operation.getClass(), getOperationContext(operation, method, args, target, targetClass));
            }
        }

        public Collection<PluginsOperationContext> get(Class<? extends PluginsOperation> operationClass) {
            Collection<PluginsOperationContext> result = this.contexts.get(operationClass);
            // An absent type yields an empty list, so the processing loops simply run zero times.
            return (result != null ? result : Collections.<PluginsOperationContext>emptyList());
        }
    }


    private PluginsOperationContext getOperationContext(PluginsOperation operation, Method method, Object[] args,
                                                        Object target, Class<?> targetClass) {
        return new PluginsOperationContext(operation, method, targetClass, args, target);
    }


    /**
     * Internal representation of operation-related metadata for a specific method name in a specific Java class.
     * Used as part of each plugin operation.
     */
    private class PluginsOperationContext {

        private PluginsOperation operation;

        private Method method;

        private Class<?> targetClass;

        /**
         * Starts as the call's original arguments; for before filters it is overwritten with the
         * current array just before the filter runs.
         */
        private Object[] args;

        private Object target;

        private AnnotatedElementKey methodCacheKey;

        public PluginsOperationContext(PluginsOperation operation, Method method, Class<?> targetClass, Object[] args, Object target) {
            this.operation = operation;
            this.method = method;
            this.targetClass = targetClass;
            this.args = args;
            this.target = target;
            this.methodCacheKey = new AnnotatedElementKey(method, targetClass);
        }

        public PluginsOperation getOperation() {
            return operation;
        }

        public Method getMethod() {
            return method;
        }

        public Class<?> getTargetClass() {
            return targetClass;
        }

        public Object[] getArgs() {
            return args;
        }

        public Object getTarget() {
            return target;
        }

        public AnnotatedElementKey getMethodCacheKey() {
            return methodCacheKey;
        }

        public void setOperation(PluginsOperation operation) {
            this.operation = operation;
        }

        public void setMethod(Method method) {
            this.method = method;
        }

        public void setTargetClass(Class<?> targetClass) {
            this.targetClass = targetClass;
        }

        public void setArgs(Object[] args) {
            this.args = args;
        }

        public void setTarget(Object target) {
            this.target = target;
        }

        public void setMethodCacheKey(AnnotatedElementKey methodCacheKey) {
            this.methodCacheKey = methodCacheKey;
        }
    }

    private Class<?> getTargetClass(Object target) {
        // Unwraps proxy layers to the underlying user class and falls back to the object's runtime
        // class if that yields null.
        Class<?> targetClass = AopProxyUtils.ultimateTargetClass(target);
        if (targetClass == null && target != null) {
            targetClass = target.getClass();
        }
        return targetClass;
    }

    public PluginOperationSource getPluginOperationSource() {
        return pluginOperationSource;
    }

    public void setPluginOperationSource(PluginOperationSource pluginOperationSource) {
        this.pluginOperationSource = pluginOperationSource;
    }

    protected boolean findSupport(Object obj) {
        if (obj instanceof Supported) {
            return ((Supported) obj).isSupport();
        }
        Support support = AnnotationUtils.findAnnotation(AopUtils.getTargetClass(obj), Support.class);
        if (support == null) {
            return true;
        }
        if (StringUtils.isEmpty(support.value())) {
            return true;
        }
        // 重新解析成值
        Object resolved = resolveStringValue(support.value());
        // E.g. the value plugin.enabled is evaluated as #{plugin.enabled} on every call; a Boolean
        // false disables the plugin for that call, while null or a String result keeps it active.
        if (resolved == null || !(resolved instanceof Boolean)) {
            return true;
        }
        return (Boolean) resolved;
    }


    /**
     * 解析值是否存在
     *
     * @param value 值
     * @return resolveStringValue
     */
    private Object resolveStringValue(String value) {
        // 转换表达式
        value = wrapIfNecessary(value);
        // Without an expression resolver on the factory nothing can be evaluated, and the null
        // returned here makes findSupport treat the plugin as supported.
        BeanExpressionResolver exprResolver = this.beanFactory.getBeanExpressionResolver();
        if (exprResolver == null) {
            return null;
        }
        return exprResolver.evaluate(value, expressionContext);
    }

    /**
     * @param expression 表达式
     * @return 如果不存在 # {开头的，则进行包装
     */
    private String wrapIfNecessary(String expression) {
        // Only a leading #{ is checked, so flag && other becomes #{flag && other} while #{flag} is
        // left as is.
        if (!expression.startsWith("#{")) {
            return "#{" + expression + "}";
        }
        return expression;
    }
}
