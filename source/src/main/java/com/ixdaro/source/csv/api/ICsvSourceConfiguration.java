package com.ixdaro.source.csv.api;

import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;

/**
 * Configuration for the {@link ICsvSource}.
 */
@Deprecated(since = "6.1.1", forRemoval = true)
public interface ICsvSourceConfiguration<I> {

  /**
   * The default value for reporting parsing information
   */
  boolean DEFAULT_ENABLE_REPORTING = false;

  /**
   * Returns the number of chunks managed simultaneously by the same parser.
   *
   * @return number of chunks kept simultaneously by the same parser.
   */
  int getBufferSize();

  /**
   * Returns the number of simultaneous parsing threads.
   *
   * @return the number of parsing threads.
   */
  int getParserThreads();

  /**
   * Returns true if the CSV source is working in synchronous mode, i.e all the workloads are
   * pushed by the user. See {@link ICsvSource}.
   *
   * @return true is the source is working in synchronous mode, false if working in asynchronous
   * mode.
   */
  boolean getSynchronousMode();

  /**
   * Returns the comparator used to order the files.
   *
   * @return the file comparator
   */
  IComparator<I> getFileComparator();

  /**
   * Returns true if the source records the parsing information.
   *
   * @return true if parsing information is recorded, false otherwise (default: {@link
   * #DEFAULT_ENABLE_REPORTING}).
   *
   * @see IxdaRoProperty#PARSING_REPORT_ENABLED
   */
  default boolean isParsingReportEnabled() {
    // The property is read on every call. The false literal matches DEFAULT_ENABLE_REPORTING but
    // is not tied to it, so changing the constant does not change this default.
    return PropertyRegistry.getBoolean(IxdaRoProperty.PARSING_REPORT_ENABLED, false);
  }

  /**
   * Returns the configured max number of parsing anomalies that this source will report.
   *
   * @return the max number of anomalies to report.
   *
   * @see IxdaRoProperty#CSV_PARSING_REPORT_MAX_ANOMALIES
   */
  default int getMaxParsingAnomaliesToReport() {
    // The property is read on every call. It falls back to 1000 anomalies when the property is not
    // set.
    return PropertyRegistry.getInteger(IxdaRoProperty.CSV_PARSING_REPORT_MAX_ANOMALIES, 1000);
  }

}
