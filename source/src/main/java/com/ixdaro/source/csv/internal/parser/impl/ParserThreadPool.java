package com.ixdaro.source.csv.internal.parser.impl;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Dedicates a {@link ParserThreadFactory} to a {@link ThreadPoolExecutor}.
 *
 * @see ParserThread
 */
public class ParserThreadPool extends ThreadPoolExecutor {

	public ParserThreadPool(final String poolName, final int poolSize, final int bufferSize) {
		super(poolSize,
				poolSize,
				// core threads without work should timeout
				10,
				// TimeUnit for the timeout
				TimeUnit.SECONDS,
				// risky unlimited linked list,
				new LinkedBlockingQueue<Runnable>(),
				// custom thread factory
				new ParserThreadFactory("ixdaro" + poolName, bufferSize)
			);

		allowCoreThreadTimeOut(true);
	}

    /**
     *
     * @return The number of tasks in the queue.
     */
    public int getQueueLoad() {
        return this.getQueue().size();
    }
}
