package com.ixdaro.source.csv.api;

/**
 * Failure to parse a line of a CSV file.
 */
public class ParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 * @param cause the cause
	 */
	public ParsingException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
