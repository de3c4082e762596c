package com.ixdaro.source.csv.api;

/**
 * Exception thrown when a value cannot be translated.
 */
public final class TranslationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            the message describing the error
	 * @param cause
	 *            the exception describing the error
	 */
	public TranslationException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
