// Stand-in for the platform's future value (stubs/, see README).
package com.ixdaro.tech.concurrency.internal;

import java.util.concurrent.CompletableFuture;

/** A value set once by one thread and awaited by others; {@link #get()} throws once cancelled. */
public class FutureValue<T> extends CompletableFuture<T> {

	public void set(T value) {
		complete(value);
	}

	public void cancel() {
		cancel(true);
	}
}
