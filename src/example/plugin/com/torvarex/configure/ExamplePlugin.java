package com.torvarex.configure;

import com.torvarex.plugin.annotation.SpiderAfterFilter;
import com.torvarex.plugin.annotation.SpiderBeforeFilter;
import com.torvarex.plugin.annotation.SpiderListener;
import com.torvarex.plugin.annotation.SpiderPlugin;

/**
 * The example plugin: the build jars it with its plugin.xml into target/plugins.
 * It changes the greetings of the example host (com.torvarex.example in the test sources).
 */
@SpiderPlugin(express = "*com.torvarex.example.GreetingServiceImpl.greet(*")
public class ExamplePlugin {

    /**
     * Returns the replacement arguments, so "Ann" becomes "ANN" and both the listener and the
     * greeting see "ANN".
     */
    @SpiderBeforeFilter
    public Object[] before(String name) {
        return new Object[]{name.toUpperCase()};
    }

    @SpiderListener
    public void listen(String name) {
        System.out.println("example plugin heard " + name);
    }

    /**
     * Gets the call's arguments followed by the result, so "Hello, ANN" becomes "Hello, ANN
     * (example plugin)".
     */
    @SpiderAfterFilter
    public String after(String name, String greeting) {
        return greeting + " (example plugin)";
    }
}
