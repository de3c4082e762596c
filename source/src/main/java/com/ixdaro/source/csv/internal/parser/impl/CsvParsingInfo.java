package com.ixdaro.source.csv.internal.parser.impl;

import com.ixdaro.source.csv.api.report.IParsingInfo;
import com.ixdaro.tech.core.internal.log.MessageUtil;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.Builder;

/**
 * Parsing information for the CSV source.
 * 
 *
 */
@Builder
public class CsvParsingInfo implements IParsingInfo {

	/** Serial version UID */
	private static final long serialVersionUID = -3322196622672192925L;

	/** The number of records published. */
	private final long publishedObjectCount;

	/** The number of skipped lines. */
	private final long nbSkippedLines;

	/** The total number of characters parsed. */
	private final long characterCount;

	/** The total number of line read. */
	private final long lineCount;

	/** The total number of bytes read. */
	private final long byteCount;

	/** The elapsed time since creation. */
	private final Duration elapsedTime;

	/** The initial time. */
	private final Instant initialTime;

	/** The total time spent during work */
	private final long aggregatedTime;

	/** The total time spent during reading */
	private final long aggregatedReadingTime;

	/** The total time spent during decoding */
	private final long aggregatedDecodingTime;

	/** The total time spent during parsing */
	private final long aggregatedParsingTime;

	/** The total time spent during publishing */
	private final long aggregatedPublicationTime;

	/** Exceptions that have happened during the parsing */
	private final List<Throwable> exceptions;

	/** {@inheritDoc} */
	@Override
	public long getLineCount() {
		return lineCount;
	}

	/** {@inheritDoc} */
	@Override
	public long getPublishedObjectCount() {
		return publishedObjectCount;
	}

	@Override
	public long getNumberSkippedLines() {
		return nbSkippedLines;
	}

	@Override
	public long getCharacterCount() {
		return characterCount;
	}
	
	/** {@inheritDoc} */
	@Override
	public long getByteCount() {
		return byteCount;
	}

	/** {@inheritDoc} */
	@Override
	public Duration getElapsedTime() {
		return elapsedTime;
	}

	@Override
	public long getAggregatedTime() {
		return aggregatedTime;
	}

	@Override
	public long getAggregatedReadingTime() {
		return aggregatedReadingTime;
	}

	@Override
	public long getAggregatedDecodingTime() {
		return aggregatedDecodingTime;
	}

	@Override
	public long getAggregatedParsingTime() {
		return aggregatedParsingTime;
	}

	@Override
	public long getAggregatedPublicationTime() {
		return aggregatedPublicationTime;
	}

	/** {@inheritDoc} */
	@Override
	public Instant getCreationTime() {
		return initialTime;
	}

	@Override
	public List<Throwable> getExceptions() {
		return exceptions;
	}

	/**
	 * Append parsing information on a message builder.
	 * 
	 * @param msg
	 *            The message to append to
	 * @param parsingInfo
	 *            The parsing info to append
	 * @return The specified message
	 */
	public static StringBuilder appendParsingInfo(final StringBuilder msg, final IParsingInfo parsingInfo) {
		final long totalElapsedTime = parsingInfo.getElapsedTime().toMillis();
		final long aggregatedTime = parsingInfo.getAggregatedTime();
		final long timeSpentWorking = TimeUnit.NANOSECONDS.toMillis(aggregatedTime);

		msg.append(" nbr_lines_parsed=").append(parsingInfo.getLineCount());
		msg.append(" nbr_bytes_read=").append(MessageUtil.printDataSize(parsingInfo.getByteCount()));
		msg.append(" nbr_records=").append(parsingInfo.getPublishedObjectCount());
		msg.append(" total_duration=").append(totalElapsedTime).append("ms");
		msg.append(" time_spent_working=").append(timeSpentWorking).append("ms");

		final long seconds = TimeUnit.MILLISECONDS.toSeconds(totalElapsedTime);
		if (seconds > 0) {
			msg.append(" percent_time_spent_working=").append(100 * timeSpentWorking / totalElapsedTime).append("%");
			msg.append(" bytes_per_sec=").append(MessageUtil.printDataSize(parsingInfo.getByteCount() / seconds)).append("/s");
			msg.append(" records_per_sec=").append(parsingInfo.getPublishedObjectCount() / seconds).append("/s");
			msg.append(" lines_per_sec=").append(parsingInfo.getLineCount() / seconds).append("/s");
			if (aggregatedTime > 0) {
				msg.append(" percent_reading=").append(100 * parsingInfo.getAggregatedReadingTime() / aggregatedTime).append("%");
				msg.append(" percent_decoding=").append(100 * parsingInfo.getAggregatedDecodingTime() / aggregatedTime).append("%");
				msg.append(" percent_parsing=").append(100 * parsingInfo.getAggregatedParsingTime() / aggregatedTime).append("%");
				msg.append(" percent_publishing=").append(100 * parsingInfo.getAggregatedPublicationTime() / aggregatedTime).append("%");
			}
		}

		return msg;
	}

}
