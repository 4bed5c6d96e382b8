/*
 * Operation type for after filters, which receive and may replace the call's return value.
 */
package com.torvarex.plugin.interceptor;

public class SpiderAfterOperation extends PluginsOperation {

	public SpiderAfterOperation(Builder b) {
		super(b);
	}

	public static class Builder extends PluginsOperation.Builder {

		public SpiderAfterOperation build() {
			return new SpiderAfterOperation(this);
		}

	}

}
