/*
 * Operation type for listener methods, whose calls are published as application events before the
 * target runs.
 */
package com.torvarex.plugin.interceptor;

public class SpiderListenerOperation extends PluginsOperation {

	public SpiderListenerOperation(Builder b) {
		super(b);
	}

	public static class Builder extends PluginsOperation.Builder {

		public SpiderListenerOperation build() {
			return new SpiderListenerOperation(this);
		}

	}

}
