package com.ixdaro.source.csv.api;

import com.ixdaro.source.common.api.IMessageChannel;
import com.ixdaro.source.common.api.ISource;
import com.ixdaro.source.csv.api.report.ICsvTopicParsingReport;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Source of content from CSV files.
 *
 * @param <I> the type of the identifier for the file location
 *
 * @see ICsvTopic
 */
public interface ICsvSource<I> extends ISource<IFileInfo<I>, ILineReader>, AutoCloseable {

  /**
   * The configuration for this csv source.
   *
   * @return the configuration used in this source.
   */
  ICsvSourceConfiguration<I> getConfiguration();

  /**
   * Creates a new builder of {@link ICsvSource csv source}.
   *
   * @param <I> the type of the identifier for the files
   *
   * @return the source's builder.
   *
   * @see CsvSourceBuilder
   */
  static <I> CsvSourceBuilder<I> builder() {
    // The type parameter is inferred from the call site, so the same builder serves any identifier
    // type.
    return new CsvSourceBuilder<>();
  }

  /**
   * Creates a new builder of {@link ICsvSource csv source} for files of the local file system.
   *
   * @return the source's builder.
   *
   * @see CsvSourceBuilder
   */
  static CsvSourceBuilder<Path> builderForLocalFiles() {
    // Same builder as builder(), with the identifier type fixed to Path by the return type. The
    // result is meant for files of the local file system, as handled by the factory and
    // FileSystemFileInfo.
    return builder();
  }

  /**
   * Returns this source converted to a {@link CsvSourceBuilder}.
   *
   * @return this source as a builder.
   *
   * @see ICsvSource#builder()
   */
  @Deprecated(since = "6.1.2", forRemoval = true)
  default CsvSourceBuilder<I> toBuilder() {
    // The default always throws UnsupportedOperationException. Callers must expect this for any
    // implementation that does not override it, so a source cannot be assumed convertible back to
    // a builder. Implementations that need conversion must supply their own.
    throw new UnsupportedOperationException("Not implemented by default, please implement ICsvSource.toBuilder() if you need it");
  }

  /**
   * Sets the configuration of the source.
   *
   * @param configuration the configuration used in this factory.
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  void configure(ICsvSourceConfiguration<I> configuration);

  /**
   * Add a CSV topic in the source.
   *
   * @param topic The topic to add.
   */
  void addTopic(ICsvTopic<I> topic);

  /**
   * Getter on the map containing the mapping between column indexes and names for a given topic.
   *
   * @param topic topic's name
   *
   * @return The column mappings.
   */
  Map<Integer, String> getColumnsMapping(String topic);

  /**
   * Returns the topic identified by the given name.
   *
   * @param name The name of the topic to retrieve
   *
   * @return The topic matching the name or null if none is found
   */
  ICsvTopic<I> getTopic(String name);

  /**
   * Fetch data from a collection of source's channels.
   *
   * @param channels The channels that must be processed. See {@link IMessageChannel}.
   *
   * @return report containing information about the parsing, once the parsing is
   * completed
   */
  @Override
  Map<String, ICsvTopicParsingReport> fetch(Collection<? extends IMessageChannel<IFileInfo<I>, ILineReader>> channels);

  /**
   * Creates a new parsing workload, associating channels to their lists of CSV files.
   *
   * @return a new workload.
   */
  IParsingWorkload<I> newWorkload();

  /**
   * Processes files' parsing per CSV topic to channels mapping contained in the given
   * workload, and return for each topic a report containing information about the parsing.
   *
   * @param workload Workload representing which channels must receive which
   *                 CSV files' contents.
   *
   * @return map of topic to a report containing information about the
   * parsing
   */
  Map<String, ICsvTopicParsingReport> process(final IParsingWorkload<I> workload);

  /**
   * Creates a parser configuration where the columns are only defined by their name, in the order
   * they are given.
   *
   * @param columns The names of the columns
   *
   * @return a csv parser configuration based on the information provided.
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  ICsvParserConfiguration createParserConfiguration(final List<String> columns);

  /**
   * Creates a parser configuration where the columns are defined by their name and index.
   *
   * @param columns The columns associated with their index (0-based)
   *
   * @return a csv parser configuration based on the information provided.
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  ICsvParserConfiguration createParserConfiguration(final Map<Integer, String> columns);

  /**
   * Creates a parser configuration where the columns are only defined by their name, in the order
   * they are given.
   *
   * @param columns          The names of the columns
   * @param numberSkippedLines number of lines to skip before processing the columns
   *
   * @return a csv parser configuration based on the information provided.
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  ICsvParserConfiguration createParserConfiguration(final List<String> columns,
      final int numberSkippedLines);

  /**
   * Creates a parser configuration where the columns are defined by their name and index.
   *
   * @param columns          The columns associated with their index (0-based)
   * @param numberSkippedLines number of lines to skip before processing the columns
   *
   * @return a csv parser configuration based on the information provided.
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  ICsvParserConfiguration createParserConfiguration(final Map<Integer, String> columns,
      final int numberSkippedLines);

}
