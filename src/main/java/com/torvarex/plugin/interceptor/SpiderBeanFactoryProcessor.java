/*
 * Registers a SpiderBeanPostProcessor on the factory during factory post-processing, handing it
 * the factory so it can collect plugin operations and proxy matching beans.
 */
package com.torvarex.plugin.interceptor;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

public class SpiderBeanFactoryProcessor implements BeanFactoryPostProcessor {

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory) throws BeansException {
		configurableListableBeanFactory.addBeanPostProcessor(new SpiderBeanPostProcessor(configurableListableBeanFactory));
	}

}
