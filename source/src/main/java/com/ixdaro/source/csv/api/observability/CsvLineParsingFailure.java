package com.ixdaro.source.csv.api.observability;

import com.ixdaro.tech.observability.internal.health.AHealthEvent;

import java.util.Set;
import java.util.logging.Level;

import lombok.Getter;

/**
 * {@link CsvLineParsingFailure} is an {@link AHealthEvent} used to produce
 * log related to CSV line failures.
 */
@Getter
public final class CsvLineParsingFailure extends AHealthEvent implements ICsvSourceHealthEventHandler.ICsvHealthEvent {

	/** The tags common to all {@link CsvLineParsingFailure}. */
	public static final Set<String> TAGS = Set.of("csv", "parsing", "source", "line");

	/**
	 * The name of the file where the fail line was found.
	 */
	private final String fileName;

	/**
	 * The line that could not be parsed.
	 */
	private final String fileLine;

	/**
	 * The index of the line that could not be parsed.
	 */
	private final long fileLineNumber;

	/**
	 * The throwable related to the failure of parsing the line.
	 */
	private final Throwable cause;

	/**
	 * Constructor.
	 *
	 * @param fileName
	 *            name of source file
	 * @param fileLine
	 *            line that could not be parsed
	 * @param fileLineNumber
	 *            number of the line in the file
	 * @param cause
	 *            the throwable
	 */
	public CsvLineParsingFailure(String fileName, String fileLine, long fileLineNumber, Throwable cause) {
		super();
		this.fileName = fileName;
		this.fileLine = fileLine;
		this.fileLineNumber = fileLineNumber;
		this.cause = cause;
	}

	@Override
	public Set<String> getTags() {
		return TAGS;
	}

	@Override
	public Level getLevel() {
		if (cause instanceof Error || cause instanceof IllegalStateException
				|| cause instanceof NullPointerException
				|| cause instanceof ArrayIndexOutOfBoundsException) {
			return Level.SEVERE;
		}
		return Level.WARNING;
	}

	@Override
	public void accept(ICsvSourceHealthEventHandler handler) {
		handler.onCsvLineParsingFailure(this);
	}
}
