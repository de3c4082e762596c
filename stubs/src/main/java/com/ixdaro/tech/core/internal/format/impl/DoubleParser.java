// Stand-in for the platform's field parsers (stubs/, see README).
package com.ixdaro.tech.core.internal.format.impl;

public class DoubleParser extends AParser<Double> {

	public DoubleParser() {
		super("double");
	}

	public static Double parseAsDouble(CharSequence text) {
		return Double.valueOf(text.toString().trim());
	}

	@Override
	protected Double doParse(CharSequence text) {
		return parseAsDouble(text);
	}
}
