package com.selsaren.msg.csv.impl;

/**
 * Wrapper for an exception thrown by parsing and transformation of a type.
 * 
 */
public class TranslationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * 
	 * @param string The string that a translator was attempting to parse.
	 * @param e      The exception thrown during attempted parsing.
	 */
	public TranslationException(String string, Throwable e) {
		// The parsed string becomes the exception message so logs show the text that failed to
		// translate.
		super(string, e);
	}
}
