// Stand-in for the platform's lazy initializer (stubs/, see README).
package com.ixdaro.tech.concurrency.internal;

public interface ILazyInitializer<T> {

	/** @return the value, computed on the first call */
	T get();

	/** @return true once the value was computed */
	boolean isInitialized();
}
