/*
 * Receives every SpiderApplicationEvent published in the context, logs it, and invokes the event's
 * method on its target with the event's arguments.
 */
package com.torvarex.plugin.test;

import com.torvarex.plugin.interceptor.SpiderApplicationEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

@Component
public class AllAcceptedListener  implements ApplicationListener<SpiderApplicationEvent> {
    private static final Logger log = LoggerFactory.getLogger(AllAcceptedListener.class);
    @Override
    public void onApplicationEvent(SpiderApplicationEvent event) {
        log.info(event.toString());
        // ReflectionUtils.invokeMethod rethrows checked reflection exceptions as unchecked ones;
        // the return value is dropped.
        ReflectionUtils.invokeMethod(event.getMethod(),event.getTarget(),event.getArgs());
    }
}
