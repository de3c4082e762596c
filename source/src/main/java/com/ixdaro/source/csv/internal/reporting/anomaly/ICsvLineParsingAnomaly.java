package com.ixdaro.source.csv.internal.reporting.anomaly;

/**
 * Interface for all anomalies that happen during the parsing of a CSV Line.
 *
 * <p>
 * Interface because a class can have inheritance only once.
 *
 *
 */
public interface ICsvLineParsingAnomaly {

  /**
   * Get the index in the current line of the character where the error occurred.
   */
  public int getIndexInLine();

}
