/*
 * Collects plugin operations from beans annotated with SpiderPlugin and answers, for each invoked
 * method, which of them apply. afterPropertiesSet scans each such bean's target class for methods
 * carrying SpiderBeforeFilter, SpiderListener or SpiderAfterFilter, and turns each one into an
 * operation holding the bean, the method, the bean's order and the bean's joined express patterns,
 * all stored in the shared ops set. getPluginOperations then matches a method's toString against
 * each operation's patterns and memoizes the result per method and target class in attributeCache.
 * Spring's Aware callbacks run before afterPropertiesSet, so applicationContext is set when the
 * scan reads it.
 */
package com.torvarex.plugin.interceptor;

import com.torvarex.plugin.annotation.SpiderAfterFilter;
import com.torvarex.plugin.annotation.SpiderBeforeFilter;
import com.torvarex.plugin.annotation.SpiderListener;
import com.torvarex.plugin.annotation.SpiderPlugin;
import com.torvarex.plugin.annotation.SpiderPlugins;
import com.torvarex.plugin.configuration.PluginsComparator;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.MethodClassKey;
import org.springframework.core.MethodIntrospector;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.PatternMatchUtils;
import org.springframework.util.StringUtils;

@Component
public class SpiderPluginOperationSource implements PluginOperationSource, BeanFactoryAware, ApplicationContextAware, InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(SpiderPluginOperationSource.class);
    /**
     * Sentinel cached for methods with no matching operations, since ConcurrentHashMap rejects
     * null values; reads compare it by identity, not by emptiness.
     */
    private static final Collection<PluginsOperation> NULL_CACHING_ATTRIBUTE = Collections.emptyList();
    /**
     * Keyed by MethodClassKey, so the same method seen through two target classes gets two
     * entries.
     */
    private final Map<Object, Collection<PluginsOperation>> attributeCache = new ConcurrentHashMap<>(1024);
    /**
     * Filled by afterPropertiesSet and read on every cache miss in computePluginOperations;
     * entries already cached do not see later additions.
     */
    private final Collection<PluginsOperation> ops = new HashSet<>();


    private BeanFactory beanFactory;
    private ApplicationContext applicationContext;

    @Override
    public Collection<PluginsOperation> getPluginOperations(Method method, Class<?> targetClass) {
        Object cacheKey = getCacheKey(method, targetClass);
        Collection<PluginsOperation> cached = this.attributeCache.get(cacheKey);
        if (cached != null) {
            // The sentinel comes back as null, so on a cache hit callers get null both for
            // non-public methods and for public methods with no match, while the first call for a
            // public method with no match returns the empty set itself.
            return (cached != NULL_CACHING_ATTRIBUTE ? cached : null);
        }
        Collection<PluginsOperation> cacheOps = computePluginOperations(method, targetClass);
        // Null and empty results both collapse to the sentinel; only a non-empty result is cached
        // as itself.
        if (!CollectionUtils.isEmpty(cacheOps)) {
            log.debug("增加缓存 method : '" + method.getName() + "' 到: " + cacheOps);
            this.attributeCache.put(cacheKey, cacheOps);
        } else {
            this.attributeCache.put(cacheKey, NULL_CACHING_ATTRIBUTE);
        }
        return cacheOps;
    }

    private Collection<PluginsOperation> parsePluginsAnnotations(AnnotatedElement ae){
        Collection<PluginsOperation> ops = null;
        Set<SpiderBeforeFilter> spiderBeforeFilter = AnnotatedElementUtils.findAllMergedAnnotations(ae, SpiderBeforeFilter.class);
        if(!spiderBeforeFilter.isEmpty()){
            ops.addAll(spiderBeforeFilter.stream().map(before -> parseBeforeFilterAnnotation(ae,  before)).collect(Collectors.toList()));
        }



        return null;
    }

    SpiderBeforeOperation parseBeforeFilterAnnotation(AnnotatedElement ae, SpiderBeforeFilter before) {
        SpiderBeforeOperation.Builder builder =new SpiderBeforeOperation.Builder();
        return builder.build();


    }

    /**
     * Build the cache key for the given method and target class.
     *
     * @param method      the method being invoked
     * @param targetClass the actual target class (may be {@code null})
     * @return the cache key
     */
    protected Object getCacheKey(Method method, @Nullable Class<?> targetClass) {
        // MethodClassKey compares both the method and the target class, so one interface method
        // invoked on two implementations is looked up and cached separately.
        return new MethodClassKey(method, targetClass);
    }


    /**
     * Collect the registered plugin operations whose expression matches the
     * given method.
     *
     * @param method      the method to retrieve the operations for
     * @param targetClass the actual target class
     * @return the matching operations, or {@code null} if the method is not public
     */
    @Nullable
    private Collection<PluginsOperation> computePluginOperations(Method method, Class<?> targetClass) {
        log.info(targetClass.getSimpleName());
        // Only logs; nothing below depends on this check.
        if (targetClass.getSimpleName().contains("OkHttpProxyUtil")) {
            log.debug("OkHttpProxyUtil");
        }
        //只处理public
        log.debug("扫描类注册 : " + targetClass);
        // Non-public methods get null, which getPluginOperations caches as the sentinel.
        if (!Modifier.isPublic(method.getModifiers())) {
            return null;
        }
        Collection<PluginsOperation> matched = new HashSet<>();
        ops.forEach(pluginsOperation -> {
            // The express string is split on " || " into patterns that simpleMatch tests with '*'
            // wildcards against Method.toString(), which holds modifiers, return type, declaring
            // class, name and parameter types; for example "*Foo.get* || *Bar.*" becomes two
            // patterns, and "public java.lang.String demo.Foo.getName()" matches the first.
            if (PatternMatchUtils.simpleMatch(StringUtils.delimitedListToStringArray(pluginsOperation.getExpress(), " || "), method.toString())) {
                matched.add(pluginsOperation);
            }
        });

        return matched;
    }

    /**
     * Builds a before operation from the bean, its target class, the annotated method, the bean's
     * order and the joined class-level patterns; the listener and after variants below fill the
     * same fields into their own builder types.
     */
    private SpiderBeforeOperation parseBeforeAnnotation(Object target, Class<?> targetClass,Set<SpiderPlugin> spiderPlugin,SpiderBeforeFilter spiderBeforeFilter,Integer order,Method method) {
        SpiderBeforeOperation.Builder builder = new SpiderBeforeOperation.Builder();
        builder.setOrder(order);
        builder.setTargetClass(targetClass);
        builder.setMethod(method);
        builder.setObject(target);
        builder.setExpress(toExpress(spiderPlugin));
        return builder.build();
    }

    /**
     * Same fields as the before variant, built as a listener operation.
     */
    private SpiderListenerOperation parseListenerAnnotation(Object target, Class<?> targetClass,Set<SpiderPlugin> spiderPlugin,SpiderListener spiderListener,Integer order,Method method) {
        SpiderListenerOperation.Builder builder = new SpiderListenerOperation.Builder();
        builder.setOrder(order);
        builder.setTargetClass(targetClass);
        builder.setMethod(method);
        builder.setObject(target);
        builder.setExpress(toExpress(spiderPlugin));
        return builder.build();
    }

    /**
     * Same fields as the before variant, built as an after operation.
     */
    private SpiderAfterOperation parseAfterAnnotation(Object target, Class<?> targetClass,Set<SpiderPlugin> spiderPlugin,SpiderAfterFilter afterFilter,Integer order,Method method) {
        SpiderAfterOperation.Builder builder = new SpiderAfterOperation.Builder();
        builder.setOrder(order);
        builder.setTargetClass(targetClass);
        builder.setMethod(method);
        builder.setObject(target);
        builder.setExpress(toExpress(spiderPlugin));
        return builder.build();
    }

    /**
     * Joins the express value of each SpiderPlugin with " || ", the separator
     * computePluginOperations splits on; two annotations with "a*" and "b*" give "a* || b*", in
     * the set's iteration order.
     */
    private String toExpress(Set<SpiderPlugin> spiderPlugin){
        if(CollectionUtils.isEmpty(spiderPlugin)){
            return "";
        }
        StringBuilder  stringBuilder = new StringBuilder();
        for (Iterator<SpiderPlugin> iterator = spiderPlugin.iterator(); iterator.hasNext(); ) {
            SpiderPlugin next = iterator.next();
            stringBuilder.append(next.express());
            // The separator goes only between entries, so no empty pattern is produced at the end.
            if(iterator.hasNext()){
                stringBuilder.append(" || ");
            }
        }
        return new String(stringBuilder);
    }


    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory=beanFactory;
    }




    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
        // An ApplicationContext is itself a BeanFactory, so it stands in when setBeanFactory has
        // not supplied one.
        if (this.beanFactory == null) {
            this.beanFactory = applicationContext;
        }
    }

    @Override
    public void afterPropertiesSet() {
        // Only beans whose class carries SpiderPlugin are scanned; their annotated methods become
        // operations.
        Map<String, Object> beansWithAnnotation = applicationContext.getBeansWithAnnotation(SpiderPlugin.class);
        beansWithAnnotation.forEach((name,bean)->{
            // Unwraps AOP proxies so annotations declared on the real class are found.
            Class<?> beanTargetClass = AopUtils.getTargetClass(bean);
            //获取SpiderPlugins
            Set<SpiderPlugin> spiderPlugin = AnnotationUtils.getRepeatableAnnotations(beanTargetClass, SpiderPlugin.class, SpiderPlugins.class);
            if(CollectionUtils.isEmpty(spiderPlugin)){
                // Returning from the lambda skips only this bean, not the rest of the scan.
                return;
            }
            // selectMethods keeps only methods for which inspect returns non-null, that is methods
            // carrying SpiderBeforeFilter directly or through a meta-annotation.
            Map<Method, SpiderBeforeFilter> annotatedMethods = MethodIntrospector.selectMethods(beanTargetClass,
                    new MethodIntrospector.MetadataLookup<SpiderBeforeFilter>() {
                        @Override
                        public SpiderBeforeFilter inspect(Method method) {
                            return AnnotatedElementUtils.getMergedAnnotation(method, SpiderBeforeFilter.class);
                        }
                    });
            // Computed once per bean and shared by all of its before, listener and after
            // operations.
            Integer order = PluginsComparator.instance.findOrder(bean);
            annotatedMethods.forEach((beforeMethod,beforeFilter)->{
                // Each operation keeps the bean instance itself as its target object.
                ops.add(parseBeforeAnnotation(bean,beanTargetClass,spiderPlugin,beforeFilter,order,beforeMethod));
            });

            // Same scan for SpiderListener methods.
            Map<Method, SpiderListener> spiderListenerAnnotatedMethods = MethodIntrospector.selectMethods(beanTargetClass,
                    new MethodIntrospector.MetadataLookup<SpiderListener>() {
                        @Override
                        public SpiderListener inspect(Method method) {
                            return AnnotatedElementUtils.getMergedAnnotation(method, SpiderListener.class);
                        }
                    });
            spiderListenerAnnotatedMethods.forEach((listenerMethod, spiderListener)->{
                ops.add(parseListenerAnnotation(bean,beanTargetClass,spiderPlugin,spiderListener,order,listenerMethod));
            });

            // Same scan for SpiderAfterFilter methods.
            Map<Method, SpiderAfterFilter> spiderAfterAnnotatedMethods = MethodIntrospector.selectMethods(beanTargetClass,
                    new MethodIntrospector.MetadataLookup<SpiderAfterFilter>() {
                        @Override
                        public SpiderAfterFilter inspect(Method method) {
                            return AnnotatedElementUtils.getMergedAnnotation(method, SpiderAfterFilter.class);
                        }
                    });
            spiderAfterAnnotatedMethods.forEach((afterMethod, afterFilter)->{
                ops.add(parseAfterAnnotation(bean,beanTargetClass,spiderPlugin,afterFilter,order,afterMethod));
            });

        });
    }
}
