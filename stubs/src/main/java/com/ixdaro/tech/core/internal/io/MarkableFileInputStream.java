// Stand-in for the platform's file stream (stubs/, see README).
package com.ixdaro.tech.core.internal.io;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/** A file stream that supports mark and reset, through the position of the file's channel. */
public class MarkableFileInputStream extends FilterInputStream {

	private final FileChannel channel;
	private long mark;

	public MarkableFileInputStream(FileInputStream in) {
		super(in);
		this.channel = in.getChannel();
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public synchronized void mark(int readLimit) {
		try {
			mark = channel.position();
		} catch (IOException e) {
			mark = -1;
		}
	}

	@Override
	public synchronized void reset() throws IOException {
		if (mark < 0) {
			throw new IOException("No valid mark");
		}
		channel.position(mark);
	}
}
