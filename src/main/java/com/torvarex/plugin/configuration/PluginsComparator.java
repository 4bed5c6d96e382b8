/*
 * Order comparator that gives objects without any order metadata the lowest priority.
 */
package com.torvarex.plugin.configuration;

import org.springframework.core.annotation.AnnotationAwareOrderComparator;

public class PluginsComparator extends AnnotationAwareOrderComparator {


    // 给插件加载的顺序的比较器
    public static final PluginsComparator instance = new PluginsComparator();

    public PluginsComparator() {

    }

    /**
     * A null order from the superclass becomes Integer.MAX_VALUE, so unordered objects sort last,
     * tied with any object ordered at MAX_VALUE.
     */
    @Override
    public Integer findOrder(Object obj) {
        Integer order = super.findOrder(obj);
        if(null == order){
            return Integer.MAX_VALUE;
        }else {
            return order;
        }
    }
}
