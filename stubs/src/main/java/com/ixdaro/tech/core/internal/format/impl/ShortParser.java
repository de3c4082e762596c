// Stand-in for the platform's field parsers (stubs/, see README).
package com.ixdaro.tech.core.internal.format.impl;

public class ShortParser extends AParser<Short> {

	public ShortParser() {
		super("short");
	}

	public static Short parseAsShort(CharSequence text) {
		return Short.valueOf(text.toString().trim());
	}

	@Override
	protected Short doParse(CharSequence text) {
		return parseAsShort(text);
	}
}
