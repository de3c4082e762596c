// Stand-in for the platform's buffer stream (stubs/, see README).
package com.ixdaro.tech.core.internal.io;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/** Writes into a byte buffer, from its position. */
public class ByteBufferOutputStream extends OutputStream {

	private final ByteBuffer buffer;

	public ByteBufferOutputStream(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public void write(int b) {
		buffer.put((byte) b);
	}

	@Override
	public void write(byte[] bytes, int offset, int length) {
		buffer.put(bytes, offset, length);
	}
}
