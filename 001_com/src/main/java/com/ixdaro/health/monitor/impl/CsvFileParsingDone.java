package com.ixdaro.health.monitor.impl;

import com.selsaren.msg.csv.IParsingInfo;

import java.util.logging.Level;

/**
 * Event sent when the handling of a CSV file or a big extract of it by a CSV Source has succeeded.
 * <p>
 * It provides a {@code IParsingInfo} containing information about the CSV file parsing.
 * @see CsvFileParsingProgress
 *
 */
public class CsvFileParsingDone extends CsvFileParsingProgress
{
	public CsvFileParsingDone(String file, IParsingInfo parsingInfo)
	{
		super(file, parsingInfo);
	}

	@Override
	public Level getLevel()
	{
		// Success is logged at INFO, above the FINE level of the progress events this class
		// inherits from.
		return Level.INFO;
	}

	@Override
	public void accept(ICsvSourceHealthEventHandler handler) {
		// Overrides the parent's dispatch so handlers receive this as a done event, not as
		// progress.
		handler.onCsvFileParsingDone(this);
	}

}
