/*
 * Defers opening a source channel until it is first requested, using a thread-safe lazy
 * initializer over the given factory, and returns that same channel on later calls. Closing
 * affects only a channel that was actually opened.
 */
package com.ixdaro.source.csv.internal.parser.channels;

import com.ixdaro.tech.concurrency.internal.ILazyInitializer;
import com.ixdaro.tech.concurrency.internal.ThreadSafeLazyInitializer;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/**
 * 
 * Class to lazily open a channel and make sure that it is not opened before parsing it.
 * 
 *
 */
public class LazyReadableByteChannelHolder implements IReadableByteChannelHolder {

  private final ILazyInitializer<ReadableByteChannel> channel;

  public LazyReadableByteChannelHolder(final ChannelFactory channelFactory) {
    super();
    this.channel = new ThreadSafeLazyInitializer<>(channelFactory::openReadableByteChannel);
  }

  @Override
  public ReadableByteChannel getOrOpenChannel() {
    return this.channel.get();
  }

  @Override
  public void close() throws IOException {
    // Calling get() without this check would open the channel just to close it.
    if (this.channel.isInitialized()) {
      this.channel.get().close();
    }
  }
}
