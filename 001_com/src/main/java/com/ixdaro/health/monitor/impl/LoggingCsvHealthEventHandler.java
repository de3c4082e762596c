/*
 * Logs each CSV source health event as one line. The line starts from the inherited getGenericLog
 * text, is logged at getLogLevel for the event, and adds the event's own fields. Done and progress
 * events also carry parsing statistics added by appendParsingInfo. Both failure events pass their
 * cause to the logger as the record's throwable. Any other event is rejected with an exception.
 */
package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IHealthEvent;
import com.ixdaro.health.monitor.ILoggingHealthEventHandler;
import com.selsaren.msg.csv.IParsingInfo;
import com.quartetfs.fwk.util.MessageUtil;

import java.util.concurrent.TimeUnit;

/**
 * Implementation of {@link ICsvSourceHealthEventHandler} that simply logs the feeding of its different methods.
 *
 */
public class LoggingCsvHealthEventHandler implements ICsvSourceHealthEventHandler, ILoggingHealthEventHandler {

	@Override
	public void onCsvFileParsingDone(CsvFileParsingDone csv) {
		LOGGER.log(getLogLevel(csv), appendParsingInfo(getGenericLog(csv)
				.append(" CSV file parsing done: ")
				.append(" file=").append(csv.getFileName()), csv.getParsingInfo()).toString());
	}

	@Override
	public void onCsvFileParsingProgress(CsvFileParsingProgress csv) {
		LOGGER.log(getLogLevel(csv), appendParsingInfo(getGenericLog(csv)
				.append(" CSV parsing progress: ")
				.append(" file=").append(csv.getFileName()), csv.getParsingInfo()).toString());
	}

	@Override
	public void onCsvFileParsingFailure(CsvFileParsingFailure csv) {
		// Of the failure's parsing info, only the line count is logged; no rates or durations are
		// computed for failures.
		LOGGER.log(getLogLevel(csv), getGenericLog(csv)
				.append(" CSV file parsing failed")
				.append(" file=").append(csv.getFileName())
				.append(" number_line_parsed=")
					.append(csv.getParsingInfo().getLineCount()).toString(), csv.getCause());
	}

	@Override
	public void onCsvLineParsingFailure(CsvLineParsingFailure csv) {
		// The raw line text is appended as is, after its line number.
		LOGGER.log(getLogLevel(csv), getGenericLog(csv)
				.append(" CSV line parsing failed")
				.append(" file=").append(csv.getFileName())
				.append(" file_line_number=").append(csv.getFileLineNumber())
				.append(" file_line=").append(csv.getFileLine()).toString(), csv.getCause());
	}

	protected StringBuilder appendParsingInfo(StringBuilder msg, IParsingInfo parsingInfo) {
		// Elapsed time comes as a Duration and aggregated time in nanoseconds. Both are turned
		// into milliseconds so the two printed durations share one unit.
		final long totalElapsedTime = parsingInfo.getElapsedTime().toMillis();
		final long aggregatedTime = parsingInfo.getAggregatedTime();
		final long timeSpentWorking = TimeUnit.NANOSECONDS.toMillis(aggregatedTime);
		msg
		.append(" nbr_lines_parsed=")
			.append(parsingInfo.getLineCount())
		.append(" nbr_bytes_read=")
			.append(MessageUtil.printDataSize(parsingInfo.getByteCount()))
		.append(" nbr_records=")
			.append(parsingInfo.getPublishedObjectCount())
		.append(" total_duration=")
			.append(totalElapsedTime)
			.append("ms")
		.append(" time_spent_working=")
			.append(timeSpentWorking)
			.append("ms");
		final long seconds = TimeUnit.MILLISECONDS.toSeconds(totalElapsedTime);
		// Rates are only printed after at least one full second, which avoids dividing by zero.
		// For example, 5000 bytes in 2500 ms gives 2 seconds and 2500 bytes/s; the division
		// truncates. The phase percentages are only printed when the aggregated time is positive.
		if (seconds > 0) {
			// Integer percentage: 1500 ms working over 3000 ms elapsed gives 50. totalElapsedTime
			// is at least 1000 here, so it cannot be zero.
			msg
			.append(" percent_time_spent_working=")
				.append(100*timeSpentWorking/totalElapsedTime)
				.append("%")
			.append(" bytes_per_sec=")
				.append(MessageUtil.printDataSize(parsingInfo.getByteCount()/seconds))
				.append("/s")
			.append(" records_per_sec=")
				.append(parsingInfo.getPublishedObjectCount()/seconds)
				.append("/s")
			.append(" lines_per_sec=")
				.append(parsingInfo.getLineCount()/seconds)
				.append("/s");
			// The raw nanosecond aggregatedTime is the divisor for every phase share, so this
			// check prevents division by zero.
			if (aggregatedTime > 0) {
				msg
			.append(" percent_reading=")
				.append(100*parsingInfo.getAggregatedReadingTime()/aggregatedTime)
				.append("%")
			.append(" percent_decoding=")
				.append(100*parsingInfo.getAggregatedDecodingTime()/aggregatedTime)
				.append("%")
			.append(" percent_parsing=")
				.append(100*parsingInfo.getAggregatedParsingTime()/aggregatedTime)
				.append("%")
			.append(" percent_publishing=")
				.append(100*parsingInfo.getAggregatedPublicationTime()/aggregatedTime)
				.append("%");
			}
		}
		return msg;
	}

	@Override
	public void onUnknownEvent(IHealthEvent e) {
		// All four CSV callbacks are overridden, so only events of other kinds reach this method,
		// and they make the handler throw.
		throw new IllegalStateException("This handler only accepts CSV Source events.");
	}
}
