/*
 * Operation type for before filters, which run ahead of the target and may replace its arguments.
 */
package com.torvarex.plugin.interceptor;

public class SpiderBeforeOperation extends PluginsOperation {

    public SpiderBeforeOperation(Builder b) {
        super(b);
    }

    public static class Builder extends PluginsOperation.Builder {

        public SpiderBeforeOperation build() {
            return new SpiderBeforeOperation(this);
        }

    }

}
