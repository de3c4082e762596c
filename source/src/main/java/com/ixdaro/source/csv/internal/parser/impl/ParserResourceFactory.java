/*
 * Creates a fresh parser resource on each call, all sized with the byte buffer size given at
 * construction.
 */
package com.ixdaro.source.csv.internal.parser.impl;

import com.ixdaro.source.csv.internal.parser.IParserResourceFactory;

public class ParserResourceFactory implements IParserResourceFactory {

	protected final int bufferSize;

	public ParserResourceFactory(final int bufferSize) {
		this.bufferSize = bufferSize;
	}

	@Override
	public ParserResource create() {
		// Each resource also allocates a char buffer twice this size.
		return new ParserResource(bufferSize);
	}

}
