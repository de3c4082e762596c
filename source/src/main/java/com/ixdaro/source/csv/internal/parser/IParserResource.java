package com.ixdaro.source.csv.internal.parser;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * The resources necessary to construct a {@link IParser}.
 * These resources are typically buffers that can be reused to avoid garbage creation.
 * 
 *
 */
public interface IParserResource {
	/**
	 * @return The cached byte buffer to use (already cleared)
	 */
	ByteBuffer getByteBuffer();
	/**
	 * @return The cached char buffer to use (already cleared)
	 */
	CharBuffer getCharBuffer();
}
