package com.ixdaro.source.csv.api.report;

import com.ixdaro.source.common.api.report.IPublicationInfo;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

/**
 * Interface that contains the different statistics to estimate a CSV parsing.
 */
public interface IParsingInfo extends IPublicationInfo, Serializable {

	/** @return the number of byte read during the current time interval */
	long getByteCount();

	/** @return the number of characters read during the current time interval */
	long getCharacterCount();

	/** @return the number of line read during the current time interval */
	long getLineCount();

	/**
	 * @return the number of parsed object published during the current time interval
	 * @see #getNumberSkippedLines()
	 */
	long getPublishedObjectCount();

	/**
	 * Lines read may be skipped instead of being published as objects, for instance the lines of
	 * the header.
	 *
	 * @return the number of skipped lines between two single published objects
	 */
	long getNumberSkippedLines();

	/**
	 * @return the elapsed processing time since the start of the job or last update request. This is
	 *     the time elapsed in the sending processes or server side whereas
	 *     {@link #getAggregatedTime()} is the processing time elapsed in the server processes.
	 */
	Duration getElapsedTime();

	/** @return the aggregated time of the job processing in the server since its creation */
	long getAggregatedTime();

	/**
	 * @return the total number of nanoseconds spent reading the files. This is the sum of the reading
	 *     times spent in the {@link ICsvFileParsingReport}
	 */
	long getAggregatedReadingTime();

	/**
	 * @return the total number of nanoseconds spent decoding the files. This is the sum of the
	 *     decoding times spent in the {@link ICsvFileParsingReport}
	 */
	long getAggregatedDecodingTime();

	/**
	 * @return the total number of nanoseconds spent parsing the lines. This is the sum of the parsing
	 *     times spent in the {@link ICsvFileParsingReport}
	 */
	long getAggregatedParsingTime();

	/**
	 * @return the total number of nanoseconds spent publishing the parsed values to subscribers. This
	 *     is the sum of the publishing times spent in the {@link ICsvFileParsingReport}
	 */
	long getAggregatedPublicationTime();

	/** @return the list of exceptions triggered by the CSV engine. */
	List<Throwable> getExceptions();

	/** @return the creation time of the job */
	Instant getCreationTime();
}
