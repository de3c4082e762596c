package com.ixdaro.source.csv.api.observability;

import com.ixdaro.source.csv.api.report.IParsingInfo;

import java.util.logging.Level;

/**
 * Event informing that the parsing of a file is finished.
 */
public final class CsvFileParsingDone extends ACsvFileParsingEvent {

	/**
	 * Constructor.
	 *
	 * @param fileName
	 *            path of the file
	 * @param parsingInfo
	 *            {@link IParsingInfo}
	 */
	public CsvFileParsingDone(String fileName, IParsingInfo parsingInfo) {
		super(fileName, parsingInfo);
	}

	@Override
	public Level getLevel() {
		return Level.INFO;
	}

	@Override
	public void accept(ICsvSourceHealthEventHandler handler) {
		handler.onCsvFileParsingDone(this);
	}
}
