package com.ixdaro.source.csv.api;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/**
 * A {@link ICsvDataProvider data provider} represents the data content of a file.
 *
 * @see IFileInfo
 * @param <I> The type of the identifier of the file info.
 */
public interface ICsvDataProvider<I> {

  /**
   * @return the {@link IFileInfo file info} of the file.
   */
  IFileInfo<I> getFileInfo();

  /**
   * Opens the file and returns a channel to read bytes.
   *
   * @return the byte channel to read in.
   *
   * @throws IOException IO exception.
   *
   * @see ReadableByteChannel
   */
  ReadableByteChannel openReadableByteChannel() throws IOException;

}
