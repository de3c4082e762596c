package com.ixdaro.source.csv.api;

import java.util.Collection;

/**
 * Interface representing the delta since the last polling of the a given topic.
 *
 * <p>It contains the { new, modified, deleted } {@link IFileInfo files}.
 *
 * @param <I> The type of the identifier of the IFileInfo (file info).
 *
 * @see ICsvTopic#poll()
 */
public interface IFileEvent<I> {

  /**
   * Returns the topic affected by the delta
   *
   * @return The topic affected
   */
  ICsvTopic<I> getTopic();

  /**
   * Returns a collection of File Info that were created since last update of the previous topic.
   *
   * @return The file info that were created since last update of the topic.
   */
  Collection<? extends ICsvDataProvider<I>> created();

  /**
   * Returns a collection of File Info that were modified since last update of the previous topic.
   *
   * @return The file info that were updated since last update of the topic.
   */
  Collection<? extends ICsvDataProvider<I>> modified();

  /**
   * Returns a collection of File Info that were deleted since last update of the previous topic.
   *
   * @return The file info that were deleted since last update of the topic.
   */
  Collection<? extends ICsvDataProvider<I>> deleted();

}
