package com.ixdaro.source.csv.api.report;

import java.util.List;
import java.util.Map;

/**
 * Report on a CSV file parsing. This report provides information about a file already fully parsed.
 *
 * <p>More precisely, the properties of this object describe:
 *
 * <ul>
 *   <li>Whether the processing of the file (parsing and publishing) was successful,
 *   <li>The file path,
 *   <li>The anomalies encountered when parsing the file.
 * </ul>
 */
public interface ICsvFileParsingReport {

	int CSV_PARSING_REPORT_DEFAULT_MAX_ANOMALIES = 1000;

	/**
	 * @return total number of nanoseconds spent reading the file.
	 */
	long getCumulativeReadingTime();

	/** @return total number of nanoseconds spent decoding the file. */
	long getCumulativeDecodingTime();

	/**
	 * @return total number of nanoseconds spent splitting the lines into strings.
	 */
	long getCumulativeSplittingTime();

	/**
	 * @return total number of nanoseconds spent waiting to access the reader/split pipeline. This
	 *     time is non-zero only if the various sources reads in parallel different files and fill
	 *     up a channel pipeline only available one a time.
	 */
	long getCumulativeWaitingTime();

	/**
	 * @return total number of nanoseconds spent parsing the lines into Java values.
	 */
	long getCumulativeParsingTime();

	/**
	 * @return total number of nanoseconds spent publishing the parsed values to subscribers.
	 */
	long getCumulativePublishingTime();

	/**
	 * @return total number of nanoseconds spent processing the file.
	 */
	long getCumulativeTime();

	/**
	 * @return whether parsing and publishing has been successful.
	 */
	boolean isParsingSuccessful();

	/**
	 * @return The file path either local or distant. If a relative path is used (typically when a
	 *     regex is used to identify the input files in a {@link ICsvInputFormatConfiguration
	 *     configuration}), the path returned here is the absolute one.
	 */
	String getFilePath();

	/** @return the number of detected anomaly in the file. */
	long getAnomalyCount();

	/** @return the total number of lines successfully parsed in this file. */
	long getParsedLinesCount();

	/** @return the number of lines with at least one invalid char or value. */
	long getErroneousLinesCount();

	/** @return the total number of lines encountered in this file. */
	long getTotalLinesCount();

	/** @return the total number of bytes fetched by the {@link ICsvInputSource}. */
	long getFetchedByteCount();

	/**
	 * @return cumulative number of lines published from the source by every topics using it Beware
	 *     that this information should only be considered when multiple topics are using the source
	 *     at the same time
	 */
	long getTotalPublishedLines();

	/**
	 * Checks whether the line of a given index among the total number of lines is successfully
	 * parsed.
	 *
	 * @param lineIndex index of the line.
	 * @return if the line were parsed
	 */
	boolean isLineSuccessfullyParsed(int lineIndex);

	/*
	 * Methods called during parsing by channels or producers.
	 */

	/**
	 * Registers an anomaly. This method should *only* be called by channels or parsers.
	 *
	 * @param anomaly
	 */
	void registerAnomaly(ICsvAnomaly anomaly);

	/**
	 * @return all registered anomalies for this report.
	 */
	List<ICsvAnomaly> getAnomalies();

	/**
	 * @return all registered anomalies grouped by type for this file.
	 */
	Map<ICsvAnomaly.CsvAnomalyTypeEnum, List<ICsvAnomaly>> getAnomaliesByType();

	/**
	 * Record total number of lines for this file
	 *
	 * @param totalLinesCount
	 */
	void recordTotalLinesCount(int totalLinesCount);

	/**
	 * Add newly recorded nanoseconds to cumulative reading time.
	 *
	 * @param cumulativeReadingTime
	 */
	void recordCumulativeReadingTime(long cumulativeReadingTime);

	/**
	 * Add newly recorded nanoseconds to cumulative decoding time.
	 *
	 * @param cumulativeDecodingTime
	 */
	void recordCumulativeDecodingTime(long cumulativeDecodingTime);

	/**
	 * Add newly recorded nanoseconds to cumulative waiting time.
	 *
	 * @param cumulativeWaitingTime
	 */
	void recordCumulativeWaitingTime(long cumulativeWaitingTime);

	/**
	 * Add newly recorded nanoseconds to cumulative splitting time.
	 *
	 * @param cumulativeSplittingTime
	 */
	void recordCumulativeSplittingTime(long cumulativeSplittingTime);

	/**
	 * Records that the line of the given index has been successfully parsed.
	 *
	 * @param lineIndex
	 */
	void recordLineSuccessfullyParsed(long lineIndex);
}
