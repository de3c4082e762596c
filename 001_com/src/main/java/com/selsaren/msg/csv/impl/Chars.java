package com.selsaren.msg.csv.impl;

/** Constants */
public class Chars {

	/** Line feed */
	public static final char LF = '\n';

	/** Carriage return */
	public static final char CR = '\r';

	/** Double quote <"> */
	public static final char DOUBLE_QUOTE = '"';

}
