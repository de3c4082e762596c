// Stand-in for the platform's concurrency helpers (stubs/, see README).
package com.ixdaro.tech.concurrency.internal;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

public final class ConcurrencyUtils {

	private ConcurrencyUtils() {}

	/** Shuts the executor down, waits for its tasks and interrupts them past the timeout. */
	public static void stopExecutor(ExecutorService executor, long timeout, TimeUnit unit) {
		executor.shutdown();
		try {
			if (!executor.awaitTermination(timeout, unit)) {
				executor.shutdownNow();
			}
		} catch (InterruptedException e) {
			executor.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}

	/** Takes the locks in the order of the list. */
	public static void acquireLocks(List<? extends Lock> locks) {
		for (Lock lock : locks) {
			lock.lock();
		}
	}

	/** Releases the locks in the reverse order. */
	public static void releaseLocks(List<? extends Lock> locks) {
		for (int i = locks.size() - 1; i >= 0; i--) {
			locks.get(i).unlock();
		}
	}
}
