/*
 * Container annotation that lets SpiderPlugin be repeated on one type or method.
 */
package com.torvarex.plugin.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *
 * 	支持Spider插件的重复注解
 *
 */
@Target({ElementType.TYPE,ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface SpiderPlugins {
	// When SpiderPlugin is written more than once on an element, Java gathers those uses into this
	// array.
	SpiderPlugin[] value();
}
