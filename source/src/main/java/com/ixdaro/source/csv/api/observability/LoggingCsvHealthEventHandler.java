/*
 * Writes each CSV source health event to the log at the level the event reports, starting from the
 * generic event prefix plus the file name. Done and progress events add the full parsing info,
 * failure events attach their cause, and any event routed to onUnknownEvent raises an exception
 * instead of being logged.
 */
package com.ixdaro.source.csv.api.observability;

import com.ixdaro.source.csv.internal.parser.impl.CsvParsingInfo;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.observability.api.health.IHealthEvent;
import com.ixdaro.tech.observability.api.health.ILoggingHealthEventHandler;
import com.ixdaro.tech.observability.internal.health.HealthEventLoggingUtil;

/**
 * {@link IHealthEventHandler} for Csv Source events.
 * Logs all the handled {@link IHealthEvent}.
 */
public final class LoggingCsvHealthEventHandler implements ICsvSourceHealthEventHandler, ILoggingHealthEventHandler {

	@Override
	public void onCsvFileParsingDone(CsvFileParsingDone csv) {
		// The message is built in a supplier: appendParsingInfo adds the parsing info to the
		// builder that already holds the file name, then it is turned into a string.
		LoggerSwitcher.log(HealthEventLoggingUtil.OLD_LOGGER, LOGGER, this.getLogLevel(csv),
				() -> CsvParsingInfo
						.appendParsingInfo(getGenericLog(csv)
								.append(" CSV file parsing done: ")
								.append(" file=").append(csv.getFileName()),
								csv.getParsingInfo())
						.toString());
	}

	@Override
	public void onCsvFileParsingProgress(CsvFileParsingProgress csv) {
		LoggerSwitcher.log(HealthEventLoggingUtil.OLD_LOGGER, LOGGER, this.getLogLevel(csv),
				() -> CsvParsingInfo
						.appendParsingInfo(getGenericLog(csv)
								.append(" CSV parsing progress: ")
								.append(" file=").append(csv.getFileName()),
								csv.getParsingInfo())
						.toString());
	}

	@Override
	public void onCsvFileParsingFailure(CsvFileParsingFailure csv) {
		// Only the parsed line count is reported, and the cause goes as a separate argument so the
		// throwable reaches the logger.
		LoggerSwitcher.log(HealthEventLoggingUtil.OLD_LOGGER, LOGGER, this.getLogLevel(csv),
				() -> getGenericLog(csv)
						.append(" CSV file parsing failed")
						.append(" file=").append(csv.getFileName())
						.append(" number_line_parsed=").append(csv.getParsingInfo().getLineCount())
						.toString(), csv.getCause());
	}

	@Override
	public void onCsvLineParsingFailure(CsvLineParsingFailure csv) {
		// Both the line number and the raw line text are logged, so the failing row can be found
		// in the file.
		LoggerSwitcher.log(HealthEventLoggingUtil.OLD_LOGGER, LOGGER, this.getLogLevel(csv),
				() -> getGenericLog(csv)
						.append(" CSV line parsing failed")
						.append(" file=").append(csv.getFileName())
						.append(" file_line_number=").append(csv.getFileLineNumber())
						.append(" file_line=").append(csv.getFileLine())
						.toString(), csv.getCause());
	}

	@Override
	public void onUnknownEvent(IHealthEvent e) {
		throw new IllegalStateException("This handler only accepts CSV Source events.");
	}
}
