package com.ixdaro.source.csv.api;

/**
 * A file listener listens to asynchronous {@link IFileEvent events} from a {@link
 * ICsvTopic topic}.
 *
 */
@FunctionalInterface
public interface IFileListener<I> {

  /**
   * When a file changes, this method is called for each listener of the {@link ICsvTopic}.
   *
   * @param topic  the topic that raise the event
   * @param change the change.
   */
  void onEvent(final ICsvTopic<I> topic, final IFileEvent<I> change);

}
