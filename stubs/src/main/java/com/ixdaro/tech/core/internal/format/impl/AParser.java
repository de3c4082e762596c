// Stand-in for the platform's field parsers (stubs/, see README).
package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoParsingException;
import com.ixdaro.tech.core.api.format.IParser;

/** A field parser registered under its type name; empty text gives null. */
public abstract class AParser<T> implements IParser<T> {

	private final String key;

	protected AParser(String key) {
		this.key = key;
	}

	@Override
	public String key() {
		return key;
	}

	@Override
	public T parse(CharSequence text) {
		if (text == null || text.isEmpty()) {
			return null;
		}
		try {
			return doParse(text);
		} catch (RuntimeException e) {
			throw new IxdaRoParsingException(
					"Cannot parse '" + text + "' as " + key, e, IxdaRoParsingException.Type.FORMAT, key);
		}
	}

	protected abstract T doParse(CharSequence text);

	@Override
	public String toString() {
		return key;
	}
}
