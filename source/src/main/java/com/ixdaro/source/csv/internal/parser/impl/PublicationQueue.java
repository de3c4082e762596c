package com.ixdaro.source.csv.internal.parser.impl;

import com.ixdaro.source.common.api.IMessage;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.csv.api.IFileInfo;
import com.ixdaro.source.csv.api.ILineReader;
import com.ixdaro.source.csv.api.observability.CsvFileParsingDone;
import com.ixdaro.source.csv.api.observability.CsvFileParsingFailure;
import com.ixdaro.source.csv.api.observability.CsvFileParsingProgress;
import com.ixdaro.source.csv.api.report.IParsingInfo;
import com.ixdaro.source.csv.internal.parser.IParserResult;
import com.ixdaro.tech.concurrency.internal.ILatch;
import com.ixdaro.tech.concurrency.internal.Latch;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.observability.api.health.IHealthEventDispatcher;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * Helper class that tracks the parser tasks of a file and reports their
 * progress to the {@link ParserContext}.
 */
public class PublicationQueue<I> {

	/** Old CSV source logger */
	public  static final Logger OLD_LOGGER = Logger.getLogger(PublicationQueue.class.getName());
	/** Common CSV Source logger. */
	public static final Logger LOGGER = SourceLoggerConstants.CSV_LOGGER;

	/** Context in which the records tasks runs. */
	protected final ParserContext<I> context;
	/** Information of the file queued for publication. */
	protected final IFileInfo<I> fileInfo;
	/** Dedicated topic on which the related records are published. */
	@Getter
	protected final String subject;
	/** Latch to checks for pending parsing tasks. */
	protected final ILatch latch;
	/** The time at which this queue was created. */
	protected final Instant creationTime;

	/** Sum of byte read by every parsers task for the queued file. */
	protected final AtomicLong byteCount = new AtomicLong(0L);
	/** Sum of character decoded by every parsers task for the queued file. */
	protected final AtomicLong characterCount = new AtomicLong(0L);
	/** Sum of raw lines parsed by parsers task for the queued file. */
	protected final AtomicLong lineCount = new AtomicLong(0L);
	/**
     * Sum of lines used by parsers for the queued file.
     */
	protected final AtomicLong recordCount = new AtomicLong(0L);

	/** Number of completed parser tasks. */
	protected final AtomicLong taskCount = new AtomicLong(0L);

	/** Sum of the parsing threads reading times. */
	protected final AtomicLong readingTime = new AtomicLong(0L);
	/** Sum of the parsing threads decoding times. */
	protected final AtomicLong decodingTime = new AtomicLong(0L);
	/** Sum of the parsing threads waiting times. */
	protected final AtomicLong waitingTime = new AtomicLong(0L);
	/** Sum of the parsing threads stripping times. */
	protected final AtomicLong strippingTime = new AtomicLong(0L);
	/** Sum of the parsing threads parsing times. */
	protected final AtomicLong parsingTime = new AtomicLong(0L);
	/** Sum of the parsing threads publishing times. */
	protected final AtomicLong publishingTime = new AtomicLong(0L);

	/**
	 * Relevant exceptions raised during the parsing of the current file.
	 */
	protected List<Throwable> exceptions;

	/**
	 * Creates a new {@link PublicationQueue}.
	 *
	 * @param context
	 *            {@link #context}
	 * @param fileInfo
	 *            {@link #fileInfo}
	 * @param topic
	 *            {@link #subject}
	 */
	public PublicationQueue(ParserContext<I> context, IFileInfo<I> fileInfo, String topic) {

		this.exceptions = Collections.synchronizedList(new ArrayList<>());
		this.context = context;
		this.fileInfo = fileInfo;
		this.subject = topic;
		this.latch = new Latch();
		this.creationTime = Instant.now();
	}

	/**
	 *
	 * @return The result of the file parsing so far.
	 */
	public IParsingInfo getParsingInfo() {
		final long elapsedTime =
			this.readingTime.get() + this.decodingTime.get() + this.parsingTime.get() + this.publishingTime.get();
		return CsvParsingInfo
            .builder()
            .byteCount(this.byteCount.get())
            .characterCount(this.characterCount.get())
            .lineCount(this.lineCount.get())
            .publishedObjectCount(this.recordCount.get())
            .nbSkippedLines(this.context.getConfiguration().getNumberSkippedLines())
            .initialTime(this.creationTime)
            .elapsedTime(Duration.between(this.creationTime, Instant.now()))
            .aggregatedTime(elapsedTime)
            .aggregatedReadingTime(this.readingTime.get())
            .aggregatedDecodingTime(this.decodingTime.get())
            .aggregatedParsingTime(this.parsingTime.get())
            .aggregatedPublicationTime(this.publishingTime.get())
            .exceptions(new ArrayList<>(this.exceptions))
            .build();
	}

	/**
	 * Shuts down this {@link PublicationQueue} once all submitted task on the latch are completed.
	 */
	public void shutdown() {
		this.latch.setCompletion(() -> {
			final IParsingInfo parsingInfo = getParsingInfo();
			this.context.notifyParsingStopped(fileInfo, parsingInfo);
			if (this.taskCount.get() > 0L) {
				logProgress();
				IHealthEventDispatcher.onEvent(new CsvFileParsingDone(this.fileInfo.getFullName(), parsingInfo));
			}
		});
		this.latch.shutdown();
		LoggerSwitcher.finer(OLD_LOGGER, LOGGER, () -> "Publication queue was shut down: " + this + ", " + this.latch);
	}

	/**
	 * Waits until all records that should be published by this {@link #subject}
	 * have been published.
	 */
	public void awaitCompletion() {
		LoggerSwitcher.finer(OLD_LOGGER, LOGGER, () -> "Awaiting publication queue " + this + ", " + this.latch);
		this.latch.awaitCompletion();
	}

	/**
	 * Registers a new parsing task.
	 */
	public void registerParserTask() {
		this.latch.increment();
		LoggerSwitcher.finer(OLD_LOGGER, LOGGER, () -> "New parser task registered on " + this + ", " + this.latch);
	}

	/**
	 * Notifies a task completion. This method should be called by parser task
	 * after all phases were completed.
	 *
	 * @param result
	 *            the result of the parser task
	 */
	public void notifyParserResult(final IParserResult<I> result) {
		this.characterCount.addAndGet(result.getCharacterCount());
		this.lineCount.addAndGet(result.getLineCount());
		this.recordCount.addAndGet(result.getUsedLines());
		this.taskCount.incrementAndGet();

		this.readingTime.addAndGet(result.getReadingTime());
		this.parsingTime.addAndGet(result.getParsingTime());
		this.decodingTime.addAndGet(result.getDecodingTime());
		this.strippingTime.addAndGet(result.getStrippingTime());
		this.waitingTime.addAndGet(result.getWaitingTime());
		this.publishingTime.addAndGet(result.getPublishingTime());

		final long byteCountBefore = this.byteCount.getAndAdd(result.getByteCount());

		// triggers this.latch decrement and possible completion
		this.latch.decrement();

		if (byteCountBefore >>> 30 != (byteCountBefore + result.getByteCount()) >>> 30) {
			logProgress();
			IHealthEventDispatcher.onEvent(new CsvFileParsingProgress(this.fileInfo.getFullName(), getParsingInfo()));
		}
	}

	/**
	 * Notifies a task failure.
	 *
	 * @param t the thrown exception.
	 */
	public void notifyParserFailure(final Throwable t, final IMessage<? extends IFileInfo<I>, ILineReader> message) {
		this.exceptions.add(t);
		this.latch.decrement();
		IHealthEventDispatcher.onEvent(new CsvFileParsingFailure(this.fileInfo.getFullName(), getParsingInfo(), t));
		message.onError(t);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getSubject() + "]";
	}

	/**
	 * Log the current progress of the parsing process on this {@link #subject}.
	 */
	public void logProgress() {
		final long elapsedNano = Duration.between(this.creationTime, Instant.now()).toNanos();
		final long currentByteCount = this.byteCount.get();
		final StringBuilder msg = new StringBuilder(MessageUtil.printDataSize(currentByteCount));
		msg
			.append(", ")
			.append(this.lineCount.get())
			.append(" lines, ")
			.append(this.recordCount.get())
			.append(" records");
		msg.append(" read from ").append(this.fileInfo.getFullName());
		msg.append(" in ").append(MessageUtil.prettyFormatDuration(elapsedNano));

		final long aggregatedTime =
			this.readingTime.get() +
					this.decodingTime.get() +
					this.waitingTime.get() +
					this.strippingTime.get() +
					this.parsingTime.get() +
					this.publishingTime.get();

		final long elapsedMicro = elapsedNano / 1000L;
		if (elapsedMicro > 0L && aggregatedTime > 0L) {
			final long btp = (1000000L * currentByteCount) / elapsedMicro;
			final long ltp = (1000000L * this.lineCount.get()) / elapsedMicro;
			final long rtp = (1000000L * this.recordCount.get()) / elapsedMicro;

			final double readingPercent = ((10000L * this.readingTime.get()) / aggregatedTime) / 100.0;
			final double decodingPercent = ((10000L * this.decodingTime.get()) / aggregatedTime) / 100.0;
			final double waitingPercent = ((10000L * this.waitingTime.get()) / aggregatedTime) / 100.0;
			final double strippingPercent = ((10000L * this.strippingTime.get()) / aggregatedTime) / 100.0;
			final double parsingPercent = ((10000L * this.parsingTime.get()) / aggregatedTime) / 100.0;
			final double publicationPercent = ((10000L * this.publishingTime.get()) / aggregatedTime) / 100.0;

			msg.append(" (").append(MessageUtil.printDataSize(btp)).append("/s, ").append(ltp).append(" lines/s, ").append(rtp)
					.append(" records/s)");
			msg.append(" (").append(this.taskCount.get()).append(" tasks, ");
			msg.append(readingPercent).append("% reading, ");
			msg.append(decodingPercent).append("% decoding, ");
			msg.append(waitingPercent).append("% waiting, ");
			msg.append(strippingPercent).append("% stripping, ");
			msg.append(parsingPercent).append("% parsing, ");
			msg.append(publicationPercent).append("% publishing)");
		}
		LoggerSwitcher.info(OLD_LOGGER, LOGGER, msg::toString);
	}
}
