package com.selsaren.msg.csv.impl;

import com.ixdaro.source.csv.internal.parser.channels.IReadableByteChannelHolder;
import com.selsaren.msg.IMessage;
import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.msg.csv.ILineReader;
import com.selsaren.msg.csv.IParserResult;
import com.selsaren.util.ICompletion;
import com.selsaren.util.ILatch;
import com.quartetfs.fwk.Registry;

import io.opentelemetry.context.Context;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the parsing of one channel of a file. The latch counts submitted parser tasks, and the
 * completion given to start is attached to it.
 */
public class ChannelTask<I, F extends IFileInfo<I>> {

	private static final Logger logger = Logger.getLogger(ChannelTask.class.getName());

	// FIELDS AND CONSTRUCTOR

	/** Parent file task */
	public final FileTask<I> parent;

	/** Channel information */
	public final F channelInfo;

	/** Channel holder. */
	public final IReadableByteChannelHolder channel;

	/** Parser instance */
	public final Parser parser;

	/** Publication queue. */
	public final PublicationQueue<I> publicationQueue;

	/** Parser thread pool. Shared amongst all parser tasks */
	private final ExecutorService threadPool;

	/**
	 * Channel latch. Tracks the submitted parser tasks until they terminate and are published.
	 */
	protected final ILatch latch;

	/** Flag that is up when we detect that that the channel has been closed */
	protected final AtomicBoolean endOfChannel = new AtomicBoolean(false);

	/** Message handling channel data for topic listeners */
	protected IMessage<F, ILineReader> message;


	public ChannelTask(FileTask<I> parent, F channelInfo, IReadableByteChannelHolder channel, Parser parser, PublicationQueue<I> queue, ParserThreadPool threadPool) {
		this.parent = parent;
		this.channelInfo = channelInfo;
		this.channel = channel;
		this.parser = parser;
		this.publicationQueue = queue;
		// Wrapped so that each parser task runs with the OpenTelemetry context that was current
		// when it was submitted.
		this.threadPool = Context.taskWrapping(threadPool);
		this.latch = Registry.create(ILatch.class);
	}

	// START

	/**
	 * Starts parsing the channel
	 * @param onCompletion call when all parser tasks finish
	 */
	public void start(ICompletion onCompletion) {

		// message
		this.message = getParserContext().getMessageChannel().newMessage(this.channelInfo);
		// The message must exist before the first task is submitted, because a failing task passes
		// it to notifyParserFailure.
		this.message.onStarted();

		// register file handler
		this.parent.registerChannelTask();

		// completion
		this.latch.setCompletion(onCompletion);

		// submit parsing task
		ParserTask<I> initialTask = new ParserTask<I>(this);
		this.submit(initialTask);
	}

	// GETTERS AND SETTERS

	/**
	 *
	 * @return parser context (dataProvider, configuration)
	 */
	protected ParserContext<I> getParserContext() {
		return this.parent.context;
	}

	// END OF CHANNEL REPORTING

	/**
	 * Reports back that the channel has been closed
	 */
	public void reportEndOfChannel() {

		// end of channel, reported only once
		if (this.endOfChannel.compareAndSet(false, true)) {

			// close the channel (if necessary)
			try {
				// Closing errors are only logged, so both shutdowns below still happen.
				this.channel.close();
			}
			catch (Exception e) {
				logger.log(Level.WARNING, "Error when closing channel " + this.channelInfo, e);
			}

			// shutdown all parser tasks before shutting down the queue
            this.latch.shutdown();

            // shutdown the queue when all results have been pulled
            this.publicationQueue.shutdown();
		}

	}

	// SUBMIT

	public FutureTask<IParserResult<I>> submit(ParserTask<I> task) {

		// done() runs however the task ends, including cancellation; get() then throws
		// CancellationException, which the Throwable branch reports.
		FutureTask<IParserResult<I>> future = new FutureTask<IParserResult<I>>(task) {

			@Override
			protected void done() {
				IParserResult<I> result = null;
				try {
					result = get();
				}
				catch (ExecutionException e) {

					// report failure
					ChannelTask.this.publicationQueue.notifyParserFailure(e.getCause(), ChannelTask.this.message);

					// end of channel !
					reportEndOfChannel();
				}
				catch (Throwable e) {

					// report failure
					ChannelTask.this.publicationQueue.notifyParserFailure(e, ChannelTask.this.message);

					// end of channel !
					reportEndOfChannel();
				}
				finally {
					try {
						// Result is null after any failure, so a failed task is never published.
						if (result != null) {
							// publication
							ChannelTask.this.publicationQueue.notifyParserResult(result);
						}
					}
					catch (Throwable t) {
						logger.log(Level.SEVERE, "Publication failureParser task #" + task.taskIndex + " failed on " + ChannelTask.this.channelInfo.getIdentifier(), t);
					}
					finally {
						// Always decremented, even if publication throws, so each increment in
						// submit is matched and the latch can complete.
						ChannelTask.this.latch.decrement();
					}
				}
			}

		};

		// notifies reception and processing start
        if (!this.latch.isShutdown()) {

            // increment tracking latch
            this.latch.increment();

            // registers the parser
            this.publicationQueue.registerParserTask();

            // executes the parser task
            this.threadPool.execute(future);
        }

		// If the latch is already shut down, the task is neither counted nor executed, and this
		// future's done() never runs.
		return future;
	}

	// DATA

	/**
	 * @return message handling the data of the channel
	 */
	protected IMessage<F, ILineReader> getMessage() {
		return this.message;
	}

	// AWAIT

	/**
	 * Waits until all the parser tasks of the channel complete.
	 */
	public void awaitCompletion() {
		this.latch.awaitCompletion();
	}

}
