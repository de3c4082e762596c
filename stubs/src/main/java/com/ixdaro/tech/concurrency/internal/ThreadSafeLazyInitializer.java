// Stand-in for the platform's lazy initializer (stubs/, see README).
package com.ixdaro.tech.concurrency.internal;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.concurrent.Callable;

/** Computes its value once, on the first {@link #get()}, whatever the number of threads asking. */
public class ThreadSafeLazyInitializer<T> implements ILazyInitializer<T> {

	private final Callable<? extends T> initializer;
	private volatile boolean initialized;
	private T value;

	public ThreadSafeLazyInitializer(Callable<? extends T> initializer) {
		this.initializer = initializer;
	}

	@Override
	public T get() {
		if (!initialized) {
			synchronized (this) {
				if (!initialized) {
					try {
						value = initializer.call();
					} catch (RuntimeException e) {
						throw e;
					} catch (Exception e) {
						throw new IxdaRoRuntimeException("Lazy initialization failed", e);
					}
					initialized = true;
				}
			}
		}
		return value;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}
}
