package com.ixdaro.source.csv.internal.parser.impl;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Custom {@link ThreadFactory} for the parsing {@link ParserThreadPool}.
 *
 * @see ParserThread
 */
public final class ParserThreadFactory implements ThreadFactory {

    /** Thread ids **/
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    /** Constant thread prefix followed by the above thread id. */
    private final String namePrefix;

    /** Buffer size of the parser resources. */
    private final int bufferSize;

    /**
     * Creates a new {@link ParserThreadFactory}.
     *
     * @param prefixPoolName prefix of the thread names
     * @param bufferSize buffer size of the parser resources
     */
    public ParserThreadFactory(final String prefixPoolName, final int bufferSize) {
        this.namePrefix = prefixPoolName + "-";
        this.bufferSize = bufferSize;
    }

    @Override
    public ParserThread newThread(final Runnable r) {
        final ParserThread t = new ParserThread(r, this.namePrefix + this.threadNumber.getAndIncrement(), new ParserResourceFactory(bufferSize));
        // we do not want daemons
        if (t.isDaemon())
            t.setDaemon(false);
        // normal priority
        if (t.getPriority() != Thread.NORM_PRIORITY)
            t.setPriority(Thread.NORM_PRIORITY);
        return t;
    }
}
