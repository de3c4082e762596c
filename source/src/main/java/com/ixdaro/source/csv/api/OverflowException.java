package com.ixdaro.source.csv.api;

/**
 * Thrown when the watch service lost events (an OVERFLOW event), so that the topic is reloaded.
 */
public class OverflowException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public OverflowException(final String message) {
		super(message);
	}
}
