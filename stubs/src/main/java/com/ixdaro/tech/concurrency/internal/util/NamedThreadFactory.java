// Stand-in for the platform's thread factory (stubs/, see README).
package com.ixdaro.tech.concurrency.internal.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes daemon threads named after a prefix and a counter. */
public class NamedThreadFactory implements ThreadFactory {

	private final String prefix;
	private final AtomicInteger count = new AtomicInteger();

	public NamedThreadFactory(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		final Thread thread = new Thread(r, prefix + "-" + count.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}
}
