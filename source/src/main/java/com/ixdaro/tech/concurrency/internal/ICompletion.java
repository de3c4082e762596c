package com.ixdaro.tech.concurrency.internal;

/**
 * Runs on the thread whose decrement or shutdown completed the latch.
 */
public interface ICompletion {
	/**
	 * Callback that will be called by a {@link ILatch} when all the tasks it contains have completed.
	 */
	void onCompletion();
}
