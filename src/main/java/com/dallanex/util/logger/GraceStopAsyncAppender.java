/*
 * Starts an asynchronous logback appender and registers a JVM shutdown hook that stops it when the
 * process exits.
 */
package com.dallanex.util.logger;

import ch.qos.logback.classic.AsyncAppender;

/**
 * 提供软关闭退出的AsyncAppender
 *
 * @see  AsyncAppender
 */public class GraceStopAsyncAppender extends AsyncAppender {
	public void start() {
		super.start();
		// The hook is added only when the parent start succeeded.
		if (isStarted()) {
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					GraceStopAsyncAppender.this.stop();
				}
			});
		}
	}
}
