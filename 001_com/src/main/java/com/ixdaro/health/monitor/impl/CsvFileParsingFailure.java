package com.ixdaro.health.monitor.impl;

import com.selsaren.msg.csv.IParsingInfo;
import com.selsaren.util.impl.QfsArrays;

import java.util.Set;
import java.util.logging.Level;

/**
 * Event sent when the handling of a CSV file or a big extract of it by a CSV Source has
 * failed.
 * <p>
 * It provides a {@code IParsingInfo} containing information about the CSV file parsing up to the
 * failure occurrence and the cause of the failure.
 *
 */
public class CsvFileParsingFailure extends AHealthEvent implements ICsvSourceHealthEventHandler.ICsvHealthEvent {

	/** Set of tags describing this event */
	public static final Set<String> TAGS = QfsArrays.mutableSet("csv", "parsing", "source");

	/** File under processing */
	protected final String file;
	/** Information about the parsing process up to the failure occurrence */
	protected final IParsingInfo parsingInfo;
	/** Failure Cause */
	protected final Throwable cause;


	/**
	 * The parsing info covers only the work up to the failure, so its counts are partial.
	 */
	public CsvFileParsingFailure(String file, IParsingInfo parsingInfo, Throwable cause) {
		this.file = file;
		this.parsingInfo = parsingInfo;
		this.cause = cause;
	}

	@Override
	public Set<String> getTags() {
		return TAGS;
	}

	@Override
	public Level getLevel() {
		// A whole-file failure is always SEVERE, whatever the cause, unlike a line failure whose
		// level depends on its cause.
		return Level.SEVERE;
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
	 * Returns information about the parsing process up to the failure occurrence.
	 * 
	 * @return the information about the parsing process up to the failure occurrence
	 */
	public IParsingInfo getParsingInfo() {
		return parsingInfo;
	}

	/**
	 * The cause of the failure
	 *
	 * @return the cause of the failure
	 */
	public Throwable getCause() {
		return cause;
	}

	@Override
	public void accept(ICsvSourceHealthEventHandler handler) {
		// Double dispatch: the handler method chosen here decides how this event is reported.
		handler.onCsvFileParsingFailure(this);
	}
}
