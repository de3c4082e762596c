package com.ixdaro.health.monitor.impl;

import com.selsaren.util.impl.QfsArrays;

import java.util.Set;
import java.util.logging.Level;

/**
 * Event sent when the handling of a CSV line by a CSV Source has failed.
 *
 */
public class CsvLineParsingFailure extends AHealthEvent implements ICsvSourceHealthEventHandler.ICsvHealthEvent
{
	/** Set of tags describing this event */
	public static final Set<String> TAGS = QfsArrays.mutableSet("csv", "parsing", "source", "line");

	/** File under processing */
	protected final String file;
	/** CSV Line under processing */
	protected final String line;
	/** CSV Line number */
	protected final long fileLineNumber;
	/** Cause of the failure */
	protected final Throwable cause;

	/**
	 * Constructor.
	 * @param file the current file being processed when the line parsing failure occurred
	 * @param line the CSV line under processing
	 * @param fileLineNumber the CSV line number
	 * @param cause the exception thrown while parsing the CSV line
	 */
	public CsvLineParsingFailure(String file, String line, long fileLineNumber, Throwable cause) {
		this.file = file;
		this.line = line;
		this.fileLineNumber = fileLineNumber;
		this.cause = cause;
	}

	@Override
	public Set<String> getTags() {
		// Tags add "line" to the file-level set so line failures can be filtered apart from file
		// events.
		return TAGS;
	}

	/**
	 * The failure is {@link Level#SEVERE} if the cause is an {@link Error}, an {@link IllegalStateException},
	 * a {@link NullPointerException} or an {@link ArrayIndexOutOfBoundsException}, {@link Level#WARNING} otherwise.
	 *
	 * @return the Log Record Level of the event
	 */
	@Override
	public Level getLevel() {
		// These causes point to a fault in the processing code rather than bad data in the line,
		// so they are raised to SEVERE. A null cause falls through to WARNING, as does any other
		// exception, such as a parse error on malformed input.
		if (cause instanceof Error
		 || cause instanceof IllegalStateException
		 || cause instanceof NullPointerException
		 || cause instanceof ArrayIndexOutOfBoundsException) {
			return Level.SEVERE;
		} else {
			return Level.WARNING;
		}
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
	 * The CSV line
	 *
	 * @return the CSV line
	 */
	public String getFileLine() {
		return line;
	}

	/**
	 * The line number
	 *
	 * @return the line number
	 */
	public long getFileLineNumber() {
		return fileLineNumber;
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
		handler.onCsvLineParsingFailure(this);
	}
}
