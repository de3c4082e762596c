// Stand-in for the platform's field parsers (stubs/, see README).
package com.ixdaro.tech.core.internal.format.impl;

public class FloatParser extends AParser<Float> {

	public FloatParser() {
		super("float");
	}

	public static Float parseAsFloat(CharSequence text) {
		return Float.valueOf(text.toString().trim());
	}

	@Override
	protected Float doParse(CharSequence text) {
		return parseAsFloat(text);
	}
}
