package com.ixdaro.source.csv.api;

import com.ixdaro.source.common.api.IListenerKey;
import com.ixdaro.source.common.api.ITopic;

/**
 * Topic containing one or several CSV files. Those topics are used in the {@link
 * ICsvSource sources} in order to separate the different files used to push content.
 *
 * @see ICsvSource
 * @see ITopic
 */
public interface ICsvTopic<I> extends ITopic, AutoCloseable {

  /**
   * Getter on the topic configuration, specifying how to read, parse and translate the CSV files of
   * this topic.
   *
   * @return The parser configuration of the topic.
   */
  @Deprecated(since = "6.1.1", forRemoval = false)
  ICsvParserConfiguration getParserConfiguration();

  /**
   * Returns the delta of content of said topic since the last time the method poll() has been
   * called on the given topic.
   *
   * @return The delta of the topic, containing created, modified and deletes file events.
   *
   * @see IFileEvent
   */
  IFileEvent<I> poll();

  /**
   * Adds a file listener that will be notified when files are added / modified / deleted. This
   * method returns a key that can be used to unregister the listener.
   *
   * @param listener The listener to register
   * @return The key to remove the listener
   */
  IListenerKey listen(IFileListener<I> listener);

  /**
   * Reset the committed state of a {@link ICsvTopic topic} to empty, i.e. it will be considered
   * that
   * all files are new files.
   */
  void reset();

}
