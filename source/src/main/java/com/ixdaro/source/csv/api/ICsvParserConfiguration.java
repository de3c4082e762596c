package com.ixdaro.source.csv.api;

import java.util.Map;

/**
 * A {@link ICsvParserConfiguration parser of CSV} is used to specialize the reading of the CSV
 * ({@link DirectoryCsvTopic directory} or {@link SingleFileCsvTopic file}).
 */
@Deprecated(since = "6.1.1", forRemoval = true)
public interface ICsvParserConfiguration extends IFileParserConfiguration {

  /**
   * The default separator character
   */
  char DEFAULT_SEPARATOR = ',';

  /**
   * Returns the column separator character to use when parsing the files.
   *
   * @return the separator character to use in the files or {@link #DEFAULT_SEPARATOR} by default.
   */
  char getSeparator();

  /**
   * Sets the character to use as a column separator when parsing the files.
   *
   * @param separator character to use as a column separator.
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  void setSeparator(char separator);

  /**
   * Returns the number of columns in this file.
   *
   * @return the number of columns in the file.
   */
  int getColumnCount();

  /**
   * Sets the exact number of columns in this file.
   *
   * @param nbColumn number of columns in the file.
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  void setColumnCount(int nbColumn);

  /**
   * Returns true if the files accept overflowing lines.
   *
   * <p> An overflowing line is a line having more columns than the one defined as the header line.
   *
   * @return true if the files accept overflowing lines.
   */
  boolean getAcceptOverflowingLines();

  /**
   * Setter to accept overflowing lines or not in the files.
   *
   * @param acceptOverflowingLines true if line overflows are not important.
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  void setAcceptOverflowingLines(boolean acceptOverflowingLines);

  /**
   * Returns true if the files accept incomplete (lines with less columns than the header)
   *
   * <p> An incomplete line is a line having less columns than the one defined as the header line.
   *
   * @return true if the files accept incomplete lines.
   */
  boolean getAcceptIncompleteLines();

  /**
   * Setter to accept incomplete lines or not in the files.
   *
   * @param acceptIncompleteLines true if line incompleteness is not important.
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  void setAcceptIncompleteLines(boolean acceptIncompleteLines);

  /**
   * Get the names of the columns associated with their index.
   *
   * @return the columns
   */
  Map<Integer, String> getColumns();

  /**
   * Sets whether the underlying parser processes quotes.
   *
   * @param processQuotes set the new state
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  void setProcessQuotes(boolean processQuotes);

  /**
   * @return {@code true} iff the underlying parser takes into account the standard for quotes
   * processing
   * @see #setProcessQuotes(boolean)
   */
  boolean getProcessQuotes();

  /**
   * This is an optional parameter.
   *
   * @return the limit policy of this configuration.
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  ICsvParserConfigPolicy getParserPolicy();

  /**
   * This is an optional parameter.
   *
   * @param parserPolicy the limit policy of this configuration.
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  void setParserPolicy(final ICsvParserConfigPolicy parserPolicy);

}
