package com.selsaren.msg.csv.impl;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool running parser tasks on {@link ParserThread parser threads}.
 */
public class ParserThreadPool extends ThreadPoolExecutor {

	/**
	 * Constructs the pool.
	 *
	 * @param poolName name of the pool
	 * @param poolSize number of threads in the pool
	 * @param bufferSize buffer size given to the thread factory of the pool
	 */
	public ParserThreadPool(String poolName, int poolSize, int bufferSize) {
		// Core and maximum sizes are equal with an unbounded queue, so the pool never grows beyond
		// poolSize and extra tasks wait in the queue.
		super(
				poolSize,
				poolSize,
				10,
				TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(),
				new ParserThreadFactory("ixdaro" + poolName,
						bufferSize));
		// Lets idle threads exit after 10 seconds, so an idle pool holds no threads, and a later
		// task starts a thread that builds its resource again.
		allowCoreThreadTimeOut(true);
	}

	/**
	 * Returns the number of tasks in the queue.
	 *
	 * @return the number of task to execute.
	 */
	public int getQueueLoad() {
		return getQueue().size();
	}
}
