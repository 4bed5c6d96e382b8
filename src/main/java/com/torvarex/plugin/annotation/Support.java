/*
 * Type-only annotation, kept at runtime and inherited by subclasses, carrying a single string.
 */
package com.torvarex.plugin.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *  Support接口, 代表这个插件支持的类型
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface Support {

	 // Can be left out at use sites because it has a default.
	 String value() default "";
}
