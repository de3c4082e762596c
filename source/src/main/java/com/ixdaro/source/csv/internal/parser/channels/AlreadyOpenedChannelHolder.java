/*
 * Wraps a channel that is already open and returns that same instance on every request. Closing
 * the holder always closes the wrapped channel, whether or not it was used.
 */
package com.ixdaro.source.csv.internal.parser.channels;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/**
 * A channel holder that always returns the specified channel.
 * 
 *
 */
public class AlreadyOpenedChannelHolder implements IReadableByteChannelHolder {
	
	private final ReadableByteChannel channel;

	public AlreadyOpenedChannelHolder(ReadableByteChannel channel) {
		super();
		this.channel = channel;
	}

	@Override
	public ReadableByteChannel getOrOpenChannel() {
		return channel;
	}

	@Override
	public void close() throws IOException {
		channel.close();
	}

}
