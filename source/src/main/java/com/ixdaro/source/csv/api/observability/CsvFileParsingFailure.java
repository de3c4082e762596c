package com.ixdaro.source.csv.api.observability;

import com.ixdaro.source.csv.api.report.IParsingInfo;

import java.util.logging.Level;

import lombok.Getter;

/**
 * Event informing that the parsing of a file failed.
 */
@Getter
public final class CsvFileParsingFailure extends ACsvFileParsingEvent {

	/**
	 * The throwable related to the failure of parsing the file.
	 */
	private final Throwable cause;

	/**
	 * Constructor.
	 *
	 * @param fileName
	 *            path of the file
	 * @param parsingInfo
	 *            {@link IParsingInfo}
	 * @param cause
	 *            the cause of the failure
	 */
	public CsvFileParsingFailure(String fileName, IParsingInfo parsingInfo, Throwable cause) {
		super(fileName, parsingInfo);
		this.cause = cause;
	}

	@Override
	public Level getLevel() {
		return Level.SEVERE;
	}

	@Override
	public void accept(ICsvSourceHealthEventHandler handler) {
		handler.onCsvFileParsingFailure(this);
	}
}
