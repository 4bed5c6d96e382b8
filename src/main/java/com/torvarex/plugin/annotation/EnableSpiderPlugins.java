package com.torvarex.plugin.annotation;

import com.torvarex.plugin.configuration.SpiderPluginConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 启动插件接口
 * {@link com.torvarex.plugin.configuration.SpiderPluginConfiguration}
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(SpiderPluginConfiguration.class)
@Documented
public @interface EnableSpiderPlugins {

}
