package com.ixdaro.source.csv.api;

import com.ixdaro.source.common.api.IMessageChannel;

import java.util.List;

/**
 * A workload where channels are mapped to the list of CSV files (associated to a list of their
 * {@link ICsvDataProvider providers}) whose contents must be sent to those channels.
 *
 * @see #addWorkLoad(IMessageChannel, List)
 * @see ICsvSource#process(IParsingWorkload)
 */
public interface IParsingWorkload<I> {

  /**
   * Associates a channel to its corresponding list of {@link ICsvDataProvider file
   * data providers}.
   */
  <T extends ICsvDataProvider<I>>
      void addWorkLoad(IMessageChannel<IFileInfo<I>, ILineReader> channel, List<T> files);

  /**
   * Allows iterating on each channel and its corresponding list of CSV file providers.
   *
   */
  void forEachChannel(IChannelProcedure<I> procedure);

  /**
   * A simple interface that draw the shape of a procedure on channels.
   *
   * @see IParsingWorkload#forEachChannel(IChannelProcedure)
   */
  @FunctionalInterface
  interface IChannelProcedure<I> {

    /**
     * Method that process each entry of the map associating a channel to its corresponding list of
     * {@link ICsvDataProvider file data providers}.
     *
     * @param channel A channel where some contents shall be pushed to.
     * @param files   The corresponding list of files to push to the given channel.
     *
     * @return false to stop the iteration, true to continue.
     */
    <T extends ICsvDataProvider<I>>
        boolean process(IMessageChannel<IFileInfo<I>, ILineReader> channel, List<T> files);

  }

}
