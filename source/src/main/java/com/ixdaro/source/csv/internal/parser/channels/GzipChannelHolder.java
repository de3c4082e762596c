/*
 * Opens a gzip-compressed source only when its channel is first requested, and decompresses it in
 * the background on FileTask's decompression pool. The lazy initializer runs the open-and-wrap
 * steps, and close acts only once they have run, so an unused holder never opens the source.
 */
package com.ixdaro.source.csv.internal.parser.channels;

import com.ixdaro.source.csv.internal.parser.impl.FileTask;
import com.ixdaro.source.csv.internal.util.BackgroundInputStream;
import com.ixdaro.tech.concurrency.internal.ILazyInitializer;
import com.ixdaro.tech.concurrency.internal.ThreadSafeLazyInitializer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.zip.GZIPInputStream;

/**
 * A channel holder that lazily opens a channel on a gzip stream, and uses a thread pool to decompress
 * in the background.
 * 
 *
 */
public class GzipChannelHolder implements IReadableByteChannelHolder {
	
	private final ILazyInitializer<ReadableByteChannel> channel;

	public GzipChannelHolder(ChannelFactory channelFactory) {
		super();
		this.channel = new ThreadSafeLazyInitializer<>(() -> {
			final ReadableByteChannel readableByteChannel = channelFactory.openReadableByteChannel();
			// GZIPInputStream reads the gzip header in its constructor, so a malformed source
			// fails here rather than on a later read.
			final InputStream is = Channels.newInputStream(readableByteChannel);
			final GZIPInputStream inputStream;
			try {
				inputStream = new GZIPInputStream(is);
			} catch (IOException | RuntimeException e) {
				// No wrapper owns the raw channel yet, so it must be closed here or it stays open;
				// a failure while closing is attached to the original error instead of replacing
				// it.
				try {
					readableByteChannel.close();
				} catch (IOException suppressed) {
					e.addSuppressed(suppressed);
				}
				throw e;
			}
			final InputStream backgroundStream = new BackgroundInputStream(inputStream, FileTask.DECOMPRESSION_POOL);
			return Channels.newChannel(backgroundStream);
		});
	}

	@Override
	public ReadableByteChannel getOrOpenChannel() {
		return channel.get();
	}

	@Override
	public void close() throws IOException {
		// Checking isInitialized first keeps get() from opening the source only to close it.
		if (channel.isInitialized()) {
			channel.get().close();
		}
	}
	
	

}
