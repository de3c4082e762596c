package com.selsaren.msg.csv.impl;

import com.ixdaro.health.monitor.IHealthEventDispatcher;
import com.ixdaro.health.monitor.impl.CsvFileParsingDone;
import com.ixdaro.health.monitor.impl.CsvFileParsingFailure;
import com.ixdaro.health.monitor.impl.CsvFileParsingProgress;
import com.selsaren.msg.IMessage;
import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.msg.csv.ILineReader;
import com.selsaren.msg.csv.IParserResult;
import com.selsaren.msg.csv.IParsingInfo;
import com.selsaren.util.ICompletion;
import com.selsaren.util.ILatch;
import com.quartetfs.fwk.Registry;
import com.quartetfs.fwk.util.MessageUtil;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Utility class to accumulate logging information about parsing activity.
 * This class is made thread-safe to allow the same instance to be passed to
 * concurrent parsing tasks.
 * 
 * 
 */
public class PublicationQueue<I> {

	/** Logger */
	public static final Logger logger = Logger.getLogger(PublicationQueue.class.getName());

	/** Context */
	protected final ParserContext<I> context;

	/** File information object being parsed */
	protected final IFileInfo<I> fileInfo;

	/** File information subject */
	protected final String subject;

	/** Latch */
	protected final ILatch latch;

	/** Publication creation time */
	protected final Instant creationTime;

	/** Bytes read so far */
	protected final AtomicLong byteCount = new AtomicLong(0);

	/** Chars read so far */
	protected final AtomicLong characterCount = new AtomicLong(0);

	/** Lines read so far */
	protected final AtomicLong lineCount = new AtomicLong(0);

	/** Records read so far */
	protected final AtomicLong recordCount = new AtomicLong(0);

	/** Tasks executed so far */
	protected final AtomicLong taskCount = new AtomicLong(0);

	/** Time spent reading */
	protected final AtomicLong readingTime = new AtomicLong(0);

	/** Time spent decoding */
	protected final AtomicLong decodingTime = new AtomicLong(0);

	/** Time spent waiting for message */
	protected final AtomicLong waitingTime = new AtomicLong(0);

	/** Time spent stripping */
	protected final AtomicLong strippingTime = new AtomicLong(0);

	/** Time spent parsing */
	protected final AtomicLong parsingTime = new AtomicLong(0);

	/** Time spent publishing */
	protected final AtomicLong publishingTime = new AtomicLong(0);

	/** Exceptions that might have occurred */
	protected List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Constructor
	 * @param context parsing context
	 * @param fileInfo file desc
	 * @param subject message subject
	 */
	public PublicationQueue(final ParserContext<I> context, final IFileInfo<I> fileInfo, final String subject) {
		this.context = context;
		this.fileInfo = fileInfo;
		this.subject = subject;
		this.latch = Registry.create(ILatch.class);
		this.creationTime = Instant.now();
	}

	/**
	 * @return Subject
	 */
	public String getSubject() {
		return this.subject;
	}

	/**
	 * @return Immutable parsing info object
	 */
	public IParsingInfo getParsingInfo() {
		// The total counts reading, decoding, parsing and publishing only; waiting and stripping
		// time are left out, unlike the aggregate used for percentages in logProgress.
		final long elapsedTime =
			this.readingTime.get() +
					this.decodingTime.get() +
					this.parsingTime.get() +
					this.publishingTime.get();

		final IParsingInfo parsingInfo = new ParsingInfo(
				this.byteCount.get(),
				this.characterCount.get(),
				this.lineCount.get(),
				this.recordCount.get(),
				this.context.getNumberSkippedLines(),
				this.creationTime,
				Duration.between(this.creationTime, Instant.now()),
				elapsedTime,
				this.readingTime.get(),
				this.decodingTime.get(),
				this.parsingTime.get(),
				this.publishingTime.get(),
				new ArrayList<>(this.exceptions)
		);
		return parsingInfo;
	}

	/**
	 * Shutdown queueing on this publication
	 */
	public void shutdown() {

		// The completion must be set before shutdown so it is in place when the latch finishes,
		// which runs it once all registered tasks have decremented.
		this.latch.setCompletion(new ICompletion() {
			@Override
			public void onCompletion() {
				PublicationQueue.this.context.notifyParsingStopped(PublicationQueue.this.fileInfo, getParsingInfo());

				// When no task reported a result, the final progress log and the done event are
				// skipped.
				if (PublicationQueue.this.taskCount.get() > 0) {
					logProgress();
					// Dispatch a final event (if any activity to display)
					IHealthEventDispatcher.onEvent(
						new CsvFileParsingDone(
								PublicationQueue.this.fileInfo.getFullName(),
								PublicationQueue.this.getParsingInfo()
						)
					);
				}
			}
		});
		this.latch.shutdown();

		if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "Publication queue was shut down: " + this + ", " + this.latch);
		}
	}

	/**
	 * Await for completion of all tasks (for asynchronous publication)
	 */
	public void awaitCompletion() {
		if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "Awaiting publication queue " + this + ", " + this.latch);
		}
		this.latch.awaitCompletion();

	}

	/**
	 * Notifies the registration of a new parser task
	 */
	public void registerParserTask() {
		// Each registered task must be matched by exactly one decrement, through either
		// notifyParserResult or notifyParserFailure, or awaitCompletion does not return.
		this.latch.increment();
		if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "New parser task registered on " + this + ", " + this.latch);
		}
	}

	/**
	 * Notifies of the completion of a parsing task
	 * @param result parser result 
	 */
	public void notifyParserResult(final IParserResult<I> result) {
		// Update counters
		this.characterCount.addAndGet(result.getCharacterCount());
		this.lineCount.addAndGet(result.getLineCount());
		this.recordCount.addAndGet(result.getUsedLines());
		this.taskCount.incrementAndGet();

		// Update per-task timing statistics
		this.readingTime.addAndGet(result.getReadingTime());
		this.parsingTime.addAndGet(result.getParsingTime());
		this.decodingTime.addAndGet(result.getDecodingTime());
		this.strippingTime.addAndGet(result.getStrippingTime());
		this.waitingTime.addAndGet(result.getWaitingTime());
		this.publishingTime.addAndGet(result.getPublishingTime());

		// Update byte counters
		final long byteCountBefore = this.byteCount.getAndAdd(result.getByteCount());
		// The decrement comes after all counters are updated so the completion callback sees this
		// task's figures.
		this.latch.decrement();

		// Display progress when going from one GB to the other
		if ((byteCountBefore >>> 30) != ((byteCountBefore + result.getByteCount()) >>> 30)) {
			logProgress();

			// Dispatch a progress event
			IHealthEventDispatcher.onEvent(
				new CsvFileParsingProgress(this.fileInfo.getFullName(), getParsingInfo())
			);
		}
	}

	/**
	 * Notifies of an error during parsing.
	 * @param t exception thrown
	 * @param message message
	 */
	public void notifyParserFailure(Throwable t, final IMessage<? extends IFileInfo<I>, ILineReader> message) {
		// The exception is recorded before the latch is decremented, so a completion triggered
		// here reports parsing info with this failure.
		this.exceptions.add(t);
		this.latch.decrement();

		// Dispatch a failure event
		IHealthEventDispatcher.onEvent(
			new CsvFileParsingFailure(this.fileInfo.getFullName(), getParsingInfo(), t)
		);

		// Notify the exception
		message.onError(t);
	}

	/**
	 * @return The publication informations
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getSubject() + "]";
	}

	/**
	 * Utility method to print the current logging information
	 */
	public void logProgress() {
		final long elapsedNano = Duration.between(this.creationTime, Instant.now()).toNanos();

		final long byteCount = this.byteCount.get();
		final StringBuilder msg = new StringBuilder(MessageUtil.printDataSize(byteCount));
		msg.append(", ")
			.append(this.lineCount.get())
			.append(" lines, ")
			.append(this.recordCount.get())
			.append(" records");
		msg.append(" read from ").append(this.fileInfo.getFullName());
		msg.append(" in ").append(MessageUtil.printTime(elapsedNano));

		final long aggregatedTime =
			this.readingTime.get() +
					this.decodingTime.get() +
					this.waitingTime.get() +
					this.strippingTime.get() +
					this.parsingTime.get() +
					this.publishingTime.get();

		// Throughput and percentages are only printed when at least one microsecond has elapsed
		// and some time was recorded, avoiding a division by zero.
		final long elapsedMicro = elapsedNano / 1_000;
		if ((elapsedMicro > 0) && (aggregatedTime > 0)) {
			// Bytes per microsecond times one million gives bytes per second; for example
			// 2_000_000 bytes over 500_000 µs gives 4_000_000 bytes/s.
			final long btp = 1_000_000 * byteCount / elapsedMicro;
			final long ltp = 1_000_000 * this.lineCount.get() / elapsedMicro;
			final long rtp = 1_000_000 * this.recordCount.get() / elapsedMicro;

			// Integer division at 10_000 scale then dividing by 100.0 keeps two decimals; 1 of 3
			// gives 3333 then 33.33.
			final double readingPercent = (double) (10_000 * this.readingTime.get() / aggregatedTime) / 100.0;
			final double decodingPercent = (double) (10_000 * this.decodingTime.get() / aggregatedTime) / 100.0;
			final double waitingPercent = (double) (10_000 * this.waitingTime.get() / aggregatedTime) / 100.0;
			final double strippingPercent = (double) (10_000 * this.strippingTime.get() / aggregatedTime) / 100.0;
			final double parsingPercent = (double) (10_000 * this.parsingTime.get() / aggregatedTime) / 100.0;
			final double publicationPercent = (double) (10_000 * this.publishingTime.get() / aggregatedTime) / 100.0;
			msg.append(" (")
				.append(MessageUtil.printDataSize(btp))
				.append("/s, ")
				.append(ltp)
				.append(" lines/s, ")
				.append(rtp)
				.append(" records/s)");
			msg.append(" (")
				.append(this.taskCount.get())
				.append(" tasks, ");
			msg.append(readingPercent).append("% reading, ");
			msg.append(decodingPercent).append("% decoding, ");
			msg.append(waitingPercent).append("% waiting, ");
			msg.append(strippingPercent).append("% stripping, ");
			msg.append(parsingPercent).append("% parsing, ");
			msg.append(publicationPercent).append("% publishing)");
		}
		logger.log(Level.INFO, msg.toString());
	}
}
