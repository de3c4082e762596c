package com.ixdaro.health.monitor.impl;

import com.selsaren.msg.csv.IParsingInfo;
import com.selsaren.util.impl.QfsArrays;

import java.util.Set;
import java.util.logging.Level;

/**
 * Event sent to monitor the progress of the CSV file parsing by a CSV source.
 * <p>
 * It provides a {@code IParsingInfo} containing information about the CSV file parsing up to the
 * current time triggering the event.
 *
 */
public class CsvFileParsingProgress extends AHealthEvent implements ICsvSourceHealthEventHandler.ICsvHealthEvent
{

	/** Set of tags describing this event */
	public static final Set<String> TAGS = QfsArrays.mutableSet("csv", "parsing", "source");

	/** File under processing */
	protected final String file;
	/** Information about the progression of the parsing process whose progression is being monitored */
	protected final IParsingInfo parsingInfo;

	/**
	 * Subclassed by the done event, which reuses these fields and getters but changes the level
	 * and dispatch.
	 */
	public CsvFileParsingProgress(String file, IParsingInfo parsingInfo)
	{
		this.file = file;
		this.parsingInfo = parsingInfo;
	}

	@Override
	public Set<String> getTags() {
		// The tag set is mutable and shared by every instance, so changing it affects all progress
		// and done events.
		return TAGS;
	}

	@Override
	public Level getLevel()
	{
		// FINE because progress events can be frequent; raise the logger level to see them.
		return Level.FINE;
	}

	/**
	 * Returns the name of the processing file <code>file</code>.
	 *
	 * @return the name of the processing file
	 */
	public String getFileName() {
		return file;
	}

	/**
	 * The progression information.
	 *
	 * @return the progression information
	 */
	public IParsingInfo getParsingInfo() {
		return parsingInfo;
	}

	@Override
	public void accept(ICsvSourceHealthEventHandler handler) {
		handler.onCsvFileParsingProgress(this);
	}
}
