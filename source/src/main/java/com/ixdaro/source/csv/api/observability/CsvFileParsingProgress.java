package com.ixdaro.source.csv.api.observability;

import com.ixdaro.source.csv.api.report.IParsingInfo;

import java.util.logging.Level;

/**
 * Event informing about the progress of the parsing of a file.
 */
public final class CsvFileParsingProgress extends ACsvFileParsingEvent {

	/**
	 * Constructor.
	 *
	 * @param fileName
	 *            path of the file
	 * @param parsingInfo
	 *            {@link IParsingInfo}
	 */
	public CsvFileParsingProgress(String fileName, IParsingInfo parsingInfo) {
		super(fileName, parsingInfo);
	}

	@Override
	public Level getLevel() {
		return Level.FINE;
	}

	@Override
	public void accept(ICsvSourceHealthEventHandler handler) {
		handler.onCsvFileParsingProgress(this);
	}
}
