package com.selsaren.msg.csv.impl;

import com.selsaren.msg.csv.IParserResourceFactory;

/**
 * Implements a {@link IParserResourceFactory parser resource factory} that creates {@link ParserResource}.
 */
public class ParserResourceFactory implements IParserResourceFactory {

	/** The size of the buffers to create */
	protected final int bufferSize;

	/**
	 * Creates a new instance with the given buffer size
	 *
	 * @param bufferSize the byte buffer size of created resource
	 */
	public ParserResourceFactory(int bufferSize) {
		// The size is not validated; it is passed unchanged to every ParserResource created.
		this.bufferSize = bufferSize;
	}

	@Override
	public ParserResource create() {
		// Every call returns a new resource, and each one allocates its own byte buffer plus a
		// char buffer of twice that size.
		return new ParserResource(bufferSize);
	}

}
