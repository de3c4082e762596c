package com.ixdaro.source.csv.internal.parser.channels;

import java.io.Closeable;
import java.nio.channels.ReadableByteChannel;

/**
 * Holds a readable byte channel, opening it when it is first requested if needed.
 *
 *
 */
public interface IReadableByteChannelHolder extends Closeable {

	ReadableByteChannel getOrOpenChannel();
}
