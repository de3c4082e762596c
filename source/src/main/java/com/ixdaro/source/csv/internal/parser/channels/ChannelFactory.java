package com.ixdaro.source.csv.internal.parser.channels;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/**
 * Factory to open a channel.
 */
@FunctionalInterface
public interface ChannelFactory {

	/**
	 * @return a {@link ReadableByteChannel} representing the source.
	 * @throws IOException if an error occurs opening the channel.
	 */
	ReadableByteChannel openReadableByteChannel() throws IOException;
}
