/*
 * Drives the parsing of one channel of a file as ParserTask runs on a thread pool, with a latch
 * counting the tasks still pending. start opens a status message, registers with the parent
 * FileTask and submits the first task. Each task's completion hook forwards its result or failure
 * to the publication queue and then decrements the latch. reportEndOfChannel closes the channel
 * and shuts down the latch and queue exactly once, after which submit no longer runs tasks.
 */
package com.ixdaro.source.csv.internal.parser.impl;

import com.ixdaro.source.common.api.IMessage;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.csv.api.IFileInfo;
import com.ixdaro.source.csv.api.ILineReader;
import com.ixdaro.source.csv.internal.parser.IParserResult;
import com.ixdaro.source.csv.internal.parser.channels.IReadableByteChannelHolder;
import com.ixdaro.tech.concurrency.internal.ICompletion;
import com.ixdaro.tech.concurrency.internal.ILatch;
import com.ixdaro.tech.concurrency.internal.Latch;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;

import io.opentelemetry.context.Context;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public class ChannelTask<I, F extends IFileInfo<I>> {

    /**
     * Both loggers go to LoggerSwitcher, which receives the old and the current logger together.
     */
    private static final Logger OLD_LOGGER = Logger.getLogger(ChannelTask.class.getName());
    private static final Logger LOGGER = SourceLoggerConstants.CSV_LOGGER;

    /** The parsing task this channel is performed in */
    public final FileTask<I> parent;
    /** The channel info */
    public final F channelInfo;
    /** The holder of the channel to read */
    public final IReadableByteChannelHolder channel;
    /** The parser to use */
    public final Parser parser;
    /** The publication queue */
    public final PublicationQueue<I> publicationQueue;
    /** The thread pool on which to perform the parsing */
    public final ExecutorService threadPool;
    /** Counts all remaining parsing tasks */
    protected final ILatch latch;
    /** Has the end of the channel been reached */
    protected final AtomicBoolean endOfChannel = new AtomicBoolean(false);
    /**
	 * The message for reporting parsing status
	 */
    protected IMessage<F, ILineReader> message;

    public ChannelTask(final FileTask<I> parent, final F channelInfo,
			final IReadableByteChannelHolder channel, final Parser parser,
			final PublicationQueue<I> queue, final ParserThreadPool threadPool) {
        super();
        this.parent = parent;
        this.channelInfo = channelInfo;
        this.channel = channel;
        this.parser = parser;
        this.publicationQueue = queue;
        // Wrapping the pool with Context.taskWrapping makes each submitted task run in the
        // OpenTelemetry context of the thread that submitted it.
        this.threadPool = Context.taskWrapping(threadPool);
        this.latch = new Latch();
    }

    public void start(final ICompletion completion) {
        // The message must exist before any task runs, because failures in done() are reported
        // through it.
        this.message = getParserContext().getMessageChannel().newMessage(this.channelInfo);
        this.message.onStarted();
        parent.registerChannelTask();

        // The completion is attached before the first task is submitted, so it is in place however
        // quickly that task finishes.
        latch.setCompletion(completion);

        // Start the parsing
        final ParserTask<I> initialTask = new ParserTask<>(this);
        submit(initialTask);
    }

    protected ParserContext<I> getParserContext() {
		return parent.context;
	}

	public void reportEndOfChannel() {
        // compareAndSet lets only the first caller close the channel and shut down the latch and
        // queue, even when several tasks fail or finish at the same time.
        if (endOfChannel.compareAndSet(false, true)) {
            try {
                channel.close();
            } catch (final Exception e) {
            	LoggerSwitcher.warning(OLD_LOGGER, LOGGER, () -> "Error when closing channel " + channelInfo, e);
            }
            // Once the latch is shut down, submit skips new tasks.
            latch.shutdown();
            publicationQueue.shutdown();
        }
    }

    public FutureTask<IParserResult<I>> submit(final ParserTask<I> task) {
    	// done() runs when the future finishes normally, throws, or is cancelled. A cancellation
    	// surfaces from get() and is handled by the Throwable branch.
    	final FutureTask<IParserResult<I>> future = new FutureTask<IParserResult<I>>(task) {
    		@Override
    		protected void done() {
    			IParserResult<I> result = null;
    			try {
    				result = get();
    			} catch (final ExecutionException e) {
    				// ExecutionException is unwrapped so the queue receives the parser's own
    				// exception.
    				publicationQueue.notifyParserFailure(e.getCause(), message);
    				reportEndOfChannel();
    			} catch (final Throwable e) {
    				publicationQueue.notifyParserFailure(e, message);
    				reportEndOfChannel();
    			} finally {
    				try {
    					// result stays null whenever get() threw, so only successful runs publish
    					// a result.
    					if (result != null) {
    						publicationQueue.notifyParserResult(result);
    					}
    				} catch (final Throwable t) {
    					LoggerSwitcher.severe(OLD_LOGGER, LOGGER,
    							() -> "Publication failure"
    									+ "Parser task #" + task.taskIndex + " failed on " + channelInfo.getIdentifier(),
    									t);
    				} finally {
    					// The decrement sits in the innermost finally, so it matches the increment
    					// in submit even if publication throws.
    					latch.decrement();
    				}
    			}
    		}
    	};
        // After shutdown the future is returned without being executed, so it never completes. The
        // latch and queue counters rise only for tasks actually handed to the pool, which keeps
        // them in step with the decrement in done().
        if (!latch.isShutdown()) {
            latch.increment();
            publicationQueue.registerParserTask();
            threadPool.execute(future);
        }
        return future;
    }

    protected IMessage<F, ILineReader> getMessage() {
		return message;
	}

	/**
	 * Blocks until every task submitted so far has run its completion hook and the latch has
	 * finished.
	 */
	public void awaitCompletion() {
        latch.awaitCompletion();
    }

}
