package com.ixdaro.source.csv.api;

import java.nio.charset.Charset;

/**
 * Configuration to parse files of a source.
 */
@Deprecated(since = "6.1.1", forRemoval = true)
public interface IFileParserConfiguration {

  /**
   * Returns the charset to use when processing the files of the topic.
   *
   * @return the charset to use when processing the files of the topic.
   */
  Charset getCharset();

  /**
   * Sets the character set to use when parsing the topic files.
   *
   * @param charset the charset to use when processing the files of the topic.
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  void setCharset(Charset charset);

  /**
   * Get the number of lines to skip at the beginning of the file.
   *
   * @return the number of line to skip, it should be positive
   */
  int getNumberSkippedLines();

  /**
   * Set the number of lines to skip at the beginning of the file.
   *
   * @param numberSkippedLines the number of lines to skip, it should be positive
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  void setNumberSkippedLines(int numberSkippedLines);

}
