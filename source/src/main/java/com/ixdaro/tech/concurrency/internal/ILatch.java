package com.ixdaro.tech.concurrency.internal;

/**
 * Similar in semantics to a {@link CountDownLatch}, but with additional
 * features.
 * <ul>
 *  <li>Completion callback (see {@link #setCompletion(ICompletion)}</li>
 *  <li>Inspection of counter (see {@link #getPending()})</li>
 *  <li>Reusable: you can use wait completion, more can be added later and still wait for.</li>
 * </ul>
 * <p>
 * <pre>
 * Semantics is as follow:
 *   {@link #getPending()} > 0 : some tasks are still pending
 *   {@link #getPending()} = 0 and not terminated : latch is reusable, no more tasks are expected now, but it can be terminated or increased.
 *   {@link #getPending()} = 0 and terminated : latch is not reusable and all tasks have completed.
 * </pre>
 *
 *
 */
public interface ILatch {

	/**
	 * @return the number of tasks we are waiting to complete.
	 */
	int getPending();

	/**
	 * Indicates whether no more tasks are expected.
	 *
	 * @return <code>true</code> if all tasks are defined and the latch is like terminated.
	 */
	boolean isShutdown();

	/**
	 * Indicate whether the latch is terminated and pending == 0
	 *
	 * @return <code>true</code> if all tasks have been completed.
	 */
	boolean isCompleted();

	/**
	 * Increment this latch count by one and return the new pending count.
	 *
	 * @return the number of pending tasks. This value can be modified by other thread immediately after returning from the call.
	 *
	 * @throws IllegalStateException when it is forbidden to increment a terminated latch.
	 */
	int increment();

	/**
	 * Decrement this latch count by one and return the new pending count.
	 *
	 * @return the number of pending tasks. This value can be modified by other thread immediately after returning from the call.
	 *
	 * @throws IllegalStateException when it is forbidden to decrement a latch below zero.
	 */
	int decrement() throws IllegalStateException;

	/**
	 * Wait for completion. Will return when all tasks have completed.
	 */
	void awaitCompletion();

	/**
	 * Set completion hook.
	 *
	 * @param completion
	 */
	void setCompletion(ICompletion completion);

	/**
	 * Shutdown the latch, meaning than all tasks are already defined, no need to add new ones.
	 *
	 * @throws IllegalStateException when it is forbidden to shutdown a terminated latch.
	 */
	void shutdown() throws IllegalStateException;

}
