/*
 * Collects plugin operations from @SpiderPlugin beans and wraps matching application beans in
 * proxies that route calls through a PluginInterceptor. On the first after-initialization
 * callback, collectOperations scans each plugin bean for @SpiderBeforeFilter, @SpiderListener and
 * @SpiderAfterFilter methods and records one operation per method, tagged with the class-level
 * @SpiderPlugin patterns. A later bean that passes PluginPointcut's class filter is proxied once
 * any of its public methods matches an operation's pattern. The same instance serves as the
 * interceptor's PluginOperationSource, answering per-method lookups from a cache that
 * collectOperations clears when it finishes.
 */
package com.torvarex.plugin.interceptor;

import com.torvarex.plugin.annotation.SpiderAfterFilter;
import com.torvarex.plugin.annotation.SpiderBeforeFilter;
import com.torvarex.plugin.annotation.SpiderListener;
import com.torvarex.plugin.annotation.SpiderPlugin;
import com.torvarex.plugin.annotation.SpiderPlugins;
import com.torvarex.plugin.configuration.PluginsComparator;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyValues;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessorAdapter;
import org.springframework.core.MethodIntrospector;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.PatternMatchUtils;
import org.springframework.util.StringUtils;

/**
 * 收集插件操作，并为匹配的bean创建代理
 */
public class SpiderBeanPostProcessor extends InstantiationAwareBeanPostProcessorAdapter implements PluginOperationSource {

    private static final Logger log = LoggerFactory.getLogger(SpiderBeanPostProcessor.class);

    /**
     * Sentinel stored for methods with no operations and compared by identity, so an empty outcome
     * can be cached and later reported as null.
     */
    private static final Collection<PluginsOperation> NULL_CACHING_ATTRIBUTE = Collections.emptyList();

    /**
     * Lookup results keyed by getCacheKey, filled both while beans are checked for proxying and
     * during intercepted calls.
     */
    private final Map<Object, Collection<PluginsOperation>> attributeCache = new ConcurrentHashMap<Object, Collection<PluginsOperation>>(1024);

    // 插件方法和注解的收集
    private Collection<PluginsOperation> ops;

    private ConfigurableListableBeanFactory beanFactory;


    /**
     * One interceptor shared by every proxy this processor creates; it is null until
     * collectOperations has run.
     */
    private PluginInterceptor pluginInterceptor;


    public SpiderBeanPostProcessor(ConfigurableListableBeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @Override
    public Object postProcessBeforeInitialization(final Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(final Object bean, String beanName) throws BeansException {
        // Runs the one-time collection before any bean is checked, so the operation set and the
        // interceptor exist for the matching below.
        collectOperations();
        Class targetClass = AopProxyUtils.ultimateTargetClass(bean);
        if (!PluginPointcut.getClassFilter().matches(targetClass)) {
            return bean;
        }
        // 找到当前是否有Spider方法
        Method[] methods = targetClass.getMethods();
        // getMethods lists public methods including inherited ones; the loop stops at the first
        // method with operations, so one proxy covers the whole bean and the interceptor then
        // picks operations per called method.
        for (Method method : methods) {
            Collection<PluginsOperation> pluginOperations = getPluginOperations(method, targetClass);
            if (CollectionUtils.isEmpty(pluginOperations)) {
                // 跳过
                continue;
            }
            Class<?>[] interfaces = ClassUtils.getAllInterfaces(bean);
            // The proxy gets every interface the bean implements, the bean as its target and the
            // shared interceptor as its only advice.
            ProxyFactory proxyFactory = new ProxyFactory(interfaces);
            proxyFactory.setTarget(bean);
            proxyFactory.addAdvice(pluginInterceptor);
            return proxyFactory.getProxy();
        }
        return bean;
    }


    /**
     * Callback before each property setter on the given bean.
     *
     * @param pvs      the property values in property definition form
     * @param pds      the property descriptors for the target class
     * @param bean     the bean instance created, but whose properties have not yet been set
     * @param beanName the name of the bean
     * @return the actual property values to apply to the given bean
     */
    @Override
    public PropertyValues postProcessPropertyValues(PropertyValues pvs, PropertyDescriptor[] pds, Object bean, String beanName) throws BeansException {
        // For classes carrying one or more @SpiderPlugin annotations, property injection is
        // delegated to the factory's AutowiredAnnotationBeanPostProcessor after handing it this
        // factory; other beans keep their property values unchanged.
        Class beanTargetClass = AopProxyUtils.ultimateTargetClass(bean);
        if (!CollectionUtils.isEmpty(AnnotationUtils.getRepeatableAnnotations(beanTargetClass, SpiderPlugin.class, SpiderPlugins.class))) {
            AutowiredAnnotationBeanPostProcessor annotationBeanPostProcessor =
                    beanFactory.getBean(AutowiredAnnotationBeanPostProcessor.class);
            annotationBeanPostProcessor.setBeanFactory(beanFactory);
            return annotationBeanPostProcessor.postProcessPropertyValues(pvs, pds, bean, beanName);
        }
        return pvs;
    }

    /**
     * Runs once: later calls return at once. ops is assigned before any plugin bean is fetched, so
     * beans created during this scan reenter postProcessAfterInitialization, see a non-null set
     * and are matched against the partly built operations instead of recursing.
     */
    public void collectOperations() {
        if (ops != null) {
            // 已经加载过了
            return;
        }
        ops = new HashSet<>();
        // 插件bean和它们依赖的bean在收集中创建, 先按插件类上的表达式判定这些bean是否需要代理
        Collection<PluginsOperation> expresses = new ArrayList<>();
        // One pattern-only operation per plugin class, with no object or method, carries that
        // class's patterns so beans created during the scan below can already be proxied.
        for (String name : beanFactory.getBeanNamesForAnnotation(SpiderPlugin.class)) {
            Class<?> type = beanFactory.getType(name);
            expresses.add(parseBeforeAnnotation(null, type, AnnotationUtils.getRepeatableAnnotations(type, SpiderPlugin.class, SpiderPlugins.class),
                    null, PluginsComparator.instance.findOrder(type), null));
        }
        ops.addAll(expresses);
        // Created before getBeansWithAnnotation so that proxies made for beans instantiated during
        // the scan get a configured interceptor.
        pluginInterceptor = new PluginInterceptor();
        pluginInterceptor.setPluginOperationSource(this);
        pluginInterceptor.setBeanFactory(beanFactory);
        Map<String, Object> beansWithAnnotation = beanFactory.getBeansWithAnnotation(SpiderPlugin.class);
        // Plugin beans are instantiated here; for each bean, methods with the merged annotation
        // are found by MethodIntrospector, and each such method becomes one operation sharing the
        // bean's order and joined patterns.
        beansWithAnnotation.forEach((name, bean) -> {
            // 逐步进行查找对应的方法内容
            Class<?> beanTargetClass = AopUtils.getTargetClass(bean);
            // 排除掉
            Set<SpiderPlugin> spiderPlugin = AnnotationUtils.getRepeatableAnnotations(beanTargetClass, SpiderPlugin.class, SpiderPlugins.class);
            // Skips beans whose unwrapped target class yields no @SpiderPlugin annotations.
            if (CollectionUtils.isEmpty(spiderPlugin)) {
                return;
            }
            // 逐步合并每一个方法
            Map<Method, SpiderBeforeFilter> annotatedMethods = MethodIntrospector
                    .selectMethods(beanTargetClass, new MethodIntrospector.MetadataLookup<SpiderBeforeFilter>() {
                        @Override
                        public SpiderBeforeFilter inspect(Method method) {
                            return AnnotatedElementUtils.getMergedAnnotation(method, SpiderBeforeFilter.class);
                        }
                    });
            // Taken from the bean instance and shared by all its operations;
            // computePluginOperations sorts matches with the same comparator.
            Integer order = PluginsComparator.instance.findOrder(bean);
            // 方法和注解的集合
            annotatedMethods.forEach((beforeMethod, beforeFilter) -> {
                // 开始转化为对应的数据
                ops.add(parseBeforeAnnotation(bean, beanTargetClass, spiderPlugin, beforeFilter, order, beforeMethod));
            });

            Map<Method, SpiderListener> spiderListenerAnnotatedMethods = MethodIntrospector
                    .selectMethods(beanTargetClass, new MethodIntrospector.MetadataLookup<SpiderListener>() {
                        @Override
                        public SpiderListener inspect(Method method) {
                            return AnnotatedElementUtils.getMergedAnnotation(method, SpiderListener.class);
                        }
                    });
            spiderListenerAnnotatedMethods.forEach((listenerMethod, spiderListener) -> {
                // 开始转化为对应的数据
                ops.add(parseListenerAnnotation(bean, beanTargetClass, spiderPlugin, spiderListener, order, listenerMethod));
            });

            Map<Method, SpiderAfterFilter> spiderAfterAnnotatedMethods = MethodIntrospector
                    .selectMethods(beanTargetClass, new MethodIntrospector.MetadataLookup<SpiderAfterFilter>() {
                        @Override
                        public SpiderAfterFilter inspect(Method method) {
                            return AnnotatedElementUtils.getMergedAnnotation(method, SpiderAfterFilter.class);
                        }
                    });
            spiderAfterAnnotatedMethods.forEach((afterMethod, spiderAfter) -> {
                // 开始转化为对应的数据
                ops.add(parseAfterAnnotation(bean, beanTargetClass, spiderPlugin, spiderAfter, order, afterMethod));
            });
        });
        // 收集完成, 去掉按类型的判定和收集中缓存的结果
        ops.removeAll(expresses);
        // Lookups cached during the scan may hold the pattern-only operations or miss operations
        // added later, so the cache is emptied and refilled from the final set.
        attributeCache.clear();
    }

    /**
     * 解析注解
     * SpiderPlugin 类级别的注解
     * SpiderBeforeFilter 方法级别的注解
     * 解析成对应的Operation用来执行
     *
     * @return SpiderBeforeOperation
     */
    private SpiderBeforeOperation parseBeforeAnnotation(Object target, Class<?> targetClass, Set<SpiderPlugin> spiderPlugin,
                                                        SpiderBeforeFilter before, Integer order, Method method) {
        // The patterns come from the class-level annotations joined by toExpress; for the
        // pattern-only operations the target and method are null.
        SpiderBeforeOperation.Builder builder = new SpiderBeforeOperation.Builder();
        builder.setOrder(order);
        builder.setTargetClass(targetClass);
        builder.setMethod(method);
        builder.setObject(target);
        builder.setExpress(toExpress(spiderPlugin));
        return builder.build();
    }

    /**
     * 初始化监听
     *
     * @param target              目标对象
     * @param targetClass         类对象
     * @param spiderPlugin        类上的SpiderPlugin注解
     * @param listener            注解
     * @param order               order
     * @param method              方法
     * @return SpiderListenerOperation
     */
    private SpiderListenerOperation parseListenerAnnotation(Object target, Class<?> targetClass, Set<SpiderPlugin> spiderPlugin,
                                                            SpiderListener listener, Integer order, Method method) {
        SpiderListenerOperation.Builder builder = new SpiderListenerOperation.Builder();
        builder.setOrder(order);
        builder.setTargetClass(targetClass);
        builder.setMethod(method);
        builder.setObject(target);
        builder.setExpress(toExpress(spiderPlugin));
        return builder.build();
    }

    /**
     * 初始化afterFilter
     *
     * @param target              目标对象
     * @param targetClass         类对象
     * @param spiderPlugin        类上的SpiderPlugin注解
     * @param afterFilter         注解
     * @param order               order
     * @param method              method
     * @return SpiderAfterOperation
     */
    private SpiderAfterOperation parseAfterAnnotation(Object target, Class<?> targetClass, Set<SpiderPlugin> spiderPlugin,
                                                      SpiderAfterFilter afterFilter, Integer order, Method method) {
        // Built the same way as the other two types; only the resulting class differs, and that
        // class decides at which stage the aspect runs it.
        SpiderAfterOperation.Builder builder = new SpiderAfterOperation.Builder();
        builder.setOrder(order);
        builder.setTargetClass(targetClass);
        builder.setMethod(method);
        builder.setObject(target);
        builder.setExpress(toExpress(spiderPlugin));
        return builder.build();
    }


    /**
     * 将SpiderPlugin注解的表达式用 " || " 连接
     */
    private String toExpress(Set<SpiderPlugin> spiderPlugin) {
        // No annotations give an empty expression, which matches no method in
        // computePluginOperations.
        if (CollectionUtils.isEmpty(spiderPlugin)) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<SpiderPlugin> iterator = spiderPlugin.iterator();
        while (iterator.hasNext()) {
            // E.g. patterns *Service.find* and *Repo.save* give *Service.find* || *Repo.save*; the
            // set's iteration order decides the sequence.
            stringBuilder.append(iterator.next().express());
            if (iterator.hasNext()) {
                stringBuilder.append(" || ");
            }
        }
        return new String(stringBuilder);
    }


    /**
     * Determine the plugin operations for this method invocation.
     *
     * @param method      the method for the current invocation (never {@code null})
     * @param targetClass the target class for this invocation (may be {@code null})
     * @return {@link PluginsOperation} for this method, or {@code null} if no
     * plugin operation applies
     */
    @Override
    public Collection<PluginsOperation> getPluginOperations(Method method, Class<?> targetClass) {
        Object cacheKey = getCacheKey(method, targetClass);

        Collection<PluginsOperation> cached = attributeCache.get(cacheKey);
        if (cached != null) {
            // Cache hit: the sentinel means no operations and is reported as null.
            return (cached != NULL_CACHING_ATTRIBUTE ? cached : null);
        } else {
            // On a miss the computed value is returned as is, so a first lookup with no match
            // yields an empty list or null while later ones yield null; callers treat both as no
            // operations.
            Collection<PluginsOperation> cacheOps = computePluginOperations(method, targetClass);
            if (!CollectionUtils.isEmpty(cacheOps)) {
                log.debug("增加缓存 method : '" + method.getName() + "' 到: " + cacheOps);
                attributeCache.put(cacheKey, cacheOps);
            } else {
                attributeCache.put(cacheKey, NULL_CACHING_ATTRIBUTE);
            }
            return cacheOps;
        }
    }

    /**
     * 记录方法和类的关系
     *
     * @param method      方法
     * @param targetClass class
     */
    protected Object getCacheKey(Method method, Class<?> targetClass) {
        // Built from the target class and the method's name, return type and parameter types
        // rather than from the Method object itself.
        return new MethodNameClassKey(method.getName(), targetClass, method.getReturnType(), method.getParameterTypes());
    }

    /**
     * Same signature as {@link #getPluginOperations}.
     */
    private Collection<PluginsOperation> computePluginOperations(Method method, Class<?> targetClass) {
        log.debug("扫描类注册 : " + targetClass);
        // Only public methods can carry operations; any other method gets null.
        if (!Modifier.isPublic(method.getModifiers())) {
            return null;
        }
        // 匹配入参数
        List<PluginsOperation> matched = new ArrayList<>();
        // Each expression is split back on " || " and any one pattern matching Method.toString()
        // with * wildcards is enough, e.g. public java.lang.String com.torvarex.demo.Foo.bar(int)
        // matches *Foo.bar(*; that string names the declaring class, so targetClass only affects
        // the cache key.
        ops.forEach(pluginsOperation -> {
            if (PatternMatchUtils.simpleMatch(StringUtils.delimitedListToStringArray(pluginsOperation.getExpress(), " || "), method.toString())) {
                matched.add(pluginsOperation);
            }
        });
        // Sorting with PluginsComparator fixes the order in which the aspect runs the operations
        // of each type.
        matched.sort(PluginsComparator.instance);
        return matched;
    }

}
