package com.ixdaro.source.csv.api;

import com.ixdaro.source.common.api.IWatcherService;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.csv.private_.CsvTopicUtils;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Simplest implementation of {@link AFileSystemCsvTopic} where the {@link #directory} is directly
 * specified as a {@link Path java path}.
 */
public class DirectoryCsvTopic extends AFileSystemCsvTopic {

  /**
   * Both loggers are handed to the LoggerSwitcher call in initialState.
   */
  private static final Logger OLD_LOGGER = Logger.getLogger(DirectoryCsvTopic.class.getName());
  private static final Logger LOGGER = SourceLoggerConstants.CSV_LOGGER;
  /** The directory to monitor. */
  private final Path directory;

  /**
   * Constructor.
   *
   * @param topic The name of the topic
   * @param configuration The configuration to apply when parsing new files. See details in {@link
   *     ICsvParserConfiguration}.
   * @param directory The path of the directory as a string
   * @param matcher The {@link PathMatcher} to filter and get only the files that must be loaded
   *     (optional)
   * @param watcherService Service to watch directory
   */
  public DirectoryCsvTopic(
      final String topic,
      final ICsvParserConfiguration configuration,
      final String directory,
      final @Nullable PathMatcher matcher,
      final IWatcherService watcherService) {
    super(topic, configuration, matcher, watcherService);
    // Paths.get throws InvalidPathException for a string that is not a valid path. Only string
    // directories go through CsvTopicUtils.resolveDirectory.
    this.directory = CsvTopicUtils.resolveDirectory(Paths.get(directory));
  }

  /**
   * Constructor.
   *
   * @param topic The name of the topic
   * @param configuration The configuration to apply when parsing new files. See details in
   *     {@link ICsvParserConfiguration}.
   * @param directory The path of the directory
   * @param matcher The {@link PathMatcher} to filter and get only the files that must be
   *     loaded (optional)
   * @param watcherService Service to watch directory
   */
  public DirectoryCsvTopic(
      final String topic,
      final ICsvParserConfiguration configuration,
      final Path directory,
      final @Nullable PathMatcher matcher,
      final IWatcherService watcherService) {
    // A Path argument is stored unchanged. No resolution is applied to it, unlike the String
    // overloads.
    super(topic, configuration, matcher, watcherService);
    // No need to resolve directory it is already resolved
    this.directory = directory;
  }

  /**
   * Constructor.
   *
   * @param topic The name of the topic
   * @param configuration The configuration to apply when parsing new files. See details in
   *     {@link ICsvParserConfiguration}.
   * @param directory The path of the directory
   * @param matcher The {@link PathMatcher} to filter and get only the files that must be
   *     loaded (optional)
   * @param pollingDelayInMs The delay, in milliseconds, after which the topic must check for new
   *     files, starting from the publication state containing all the files loaded at
   *     the creation time.
   */
  public DirectoryCsvTopic(
      final String topic,
      final ICsvParserConfiguration configuration,
      final Path directory,
      final @Nullable PathMatcher matcher,
      final int pollingDelayInMs) {
    // The polling overload with a Path also stores the directory unchanged.
    super(topic, configuration, matcher, pollingDelayInMs);
    // No need to resolve directory it is already resolved
    this.directory = directory;
  }

  /**
   * Constructor.
   *
   * @param topic The name of the topic
   * @param configuration The configuration to apply when parsing new files. See details in
   *     {@link ICsvParserConfiguration}.
   * @param directory The path of the directory as a string
   * @param matcher The {@link PathMatcher} to filter and get only the files that must be
   *     loaded (optional)
   * @param pollingDelayInMs The delay, in milliseconds, after which the topic must check for new
   *     files, starting from the publication state containing all the files loaded at
   *     the creation time.
   */
  public DirectoryCsvTopic(
      final String topic,
      final ICsvParserConfiguration configuration,
      final String directory,
      final @Nullable PathMatcher matcher,
      final int pollingDelayInMs) {
    super(topic, configuration, matcher, pollingDelayInMs);
    // Resolves the directory the same way as the other String overload.
    this.directory = CsvTopicUtils.resolveDirectory(Paths.get(directory));
  }

  /**
   * Synchronized on the topic, so two initial-state computations for the same topic never run
   * together.
   */
  @Override
  protected synchronized Set<Path> initialState() {
    LoggerSwitcher.fine(
        OLD_LOGGER, LOGGER, () -> "Building initial state for " + String.valueOf(this));
    try {
      final var watcherService = getWatcherService();
      // Registration is skipped when no watcher service is set.
      if (watcherService != null) {
        watcherService.registerAll(this, this.directory);
      }
      // LinkedHashSet keeps the order in which addToInitialState adds paths and drops duplicates.
      final Set<Path> initialState = new LinkedHashSet<>();
      addToInitialState(initialState, this.directory);
      // An empty directory yields null, not an empty set. Callers must handle null.
      return initialState.isEmpty() ? null : initialState;
    } catch (final IOException e) {
      // An IOException from registering or from listing is rethrown unchecked, with the directory
      // in the message.
      throw new IxdaRoRuntimeException(
          "Could not list the files in " + this.directory + ".", e);
    }
  }

  @Override
  public String toString() {
    // Also used by the fine-level log message in initialState.
    return this.getClass().getSimpleName()
        + " (topic="
        + this.topic
        + ", directory="
        + this.directory
        + ")";
  }
}
