package com.ixdaro.source.csv.api;

/**
 * Configure limits on the size of the data read from one/multiple files.
 */
@Deprecated(since = "6.1.1", forRemoval = true)
public interface ICsvParserConfigPolicy {

  /**
   * No limit on the reading.
   */
  ICsvParserConfigPolicy NO_LIMIT = new NoRestrictionCsvParserConfigPolicy();

  /**
   * Policy limiting the number of lines to read.
   *
   * @param lineLimit the number of lines to read.
   * @param step      the number of lines to read before the next limit.
   *
   * @return a new ICsvParserConfigPolicy with the defined policy.
   */
  static ICsvParserConfigPolicy linePolicy(long lineLimit, int step) {
    // Limits lines, not files. Each step is the number of lines read before the next limit
    // applies.
    return new LineAndFileLimitCsvParserPolicy(lineLimit, step);
  }

  /**
   * Only a file policy.
   *
   * @param limit the number of files to read.
   *
   * @return a new ICsvParserConfigPolicy with the defined policy.
   */
  static ICsvParserConfigPolicy filePolicy(int limit) {
    // Only the file limit is meant to apply here. The line limit is fixed at -1L and the step at
    // 1.
    return new LineAndFileLimitCsvParserPolicy(-1L, 1, limit);
  }

  /**
   * Get the read information corresponding to the reading limit.
   *
   * @param currentFileIndex the index of the file being read.
   * @param lastLineCount    the line count at the end of {@code currentFileIndex}.
   * @param currentLineCount the current count of lines.
   *
   * @return the {@link CsvParserReadingInfo} that may be empty when the reading end.
   */
  CsvParserReadingInfo getInfo(int currentFileIndex, long lastLineCount, int currentLineCount);

  /**
   * Indicates whether or not a file can be read.
   *
   * @param file the file to check if can be read.
   *
   * @return true: the file can be read.
   */
  boolean canReadFile(ICsvDataProvider<?> file);

  /**
   * Flag to know if the reading process must be interrupted.
   *
   * @return true: if the reading must be interrupted.
   */
  boolean isInterrupted();
}
