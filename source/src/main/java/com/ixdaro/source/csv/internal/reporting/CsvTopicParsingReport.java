package com.ixdaro.source.csv.internal.reporting;

import com.ixdaro.source.csv.api.report.ICsvFileParsingReport;
import com.ixdaro.source.csv.api.report.ICsvTopicParsingReport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

/**
 * Default implementation of {@link ICsvTopicParsingReport}.
 *
 * <p>It uses a map to register the file parsing reports.
 *
 * <p>All other parsing results (anomalies, timing, ...) are handled at the {@link ICsvFileParsingReport}
 * level.
 *
 */
public class CsvTopicParsingReport implements ICsvTopicParsingReport {

  /** Name of the topic this class is a report for. */
  @Getter
  protected final String topic;

  /** Set of files to report parsing for. */
  protected Map<String, ICsvFileParsingReport> fileParsingReports;
  /**
   * Columns of the topic.
   */
  @Getter
  protected final Map<Integer, String> columns;

  /**
   * Constructor.
   *
   * @param topic             Name of the topic
   * @param columnsMap        Map of the columns of the topic.
   */
  public CsvTopicParsingReport(
          final String topic,
          final Map<Integer, String> columnsMap) {

    this.fileParsingReports = new ConcurrentHashMap<>();
    this.topic = topic;
    this.columns = columnsMap;
  }

  @Override
  public Map<String, ICsvFileParsingReport> getReportByFile() {
    return this.fileParsingReports;
  }

}
