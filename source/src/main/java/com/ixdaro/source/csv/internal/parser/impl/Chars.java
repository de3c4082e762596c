package com.ixdaro.source.csv.internal.parser.impl;

/**
 * Static class containing constants of special characters
 * 
 *
 */
public class Chars {

	private Chars() {
	}

	/** Line-feed character */
	public static final char LF = '\n';

	/** Carriage-return character */
	public static final char CR = '\r';

	/** The double quote character */
	public static final char DOUBLE_QUOTE = '"';

}
