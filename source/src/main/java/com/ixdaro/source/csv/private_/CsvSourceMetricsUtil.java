/*
 * Publishes per-topic ingestion counters for CSV loading. For each topic's parsing report it
 * totals the parsed and erroneous lines across all of that topic's files and counts the files. It
 * then sends three sums tagged by source type, mode and topic name. recordFetchingTransaction
 * builds the tags once per topic, so all three metrics for that topic share them.
 */
package com.ixdaro.source.csv.private_;

import com.ixdaro.source.csv.api.ICsvTopic;
import com.ixdaro.source.csv.api.report.ICsvFileParsingReport;
import com.ixdaro.source.csv.api.report.ICsvTopicParsingReport;
import com.ixdaro.tech.core.internal.metrics.MetricsUtil;

import java.util.Map;

/** Util to send counters values to the metric service for the CsvSource. */
public final class CsvSourceMetricsUtil {
    /** Source type tag */
    public static final String CSV_SOURCE = "csv";

    /** Mode tag for synchronous fetching **/
    public static final String SYNCHRONOUS_MODE = "synchronous";
    /**
     * Mode tag for asynchronous mode.
     */
    public static final String ASYNCHRONOUS_MODE = "asynchronous";

    /**
     * A private constructor keeps this class static-only.
     */
    private CsvSourceMetricsUtil() {}

    public static <I> void recordFetchingTransaction(
      Map<String, ICsvTopicParsingReport> reportByTopic,
      Map<String, ICsvTopic<I>> topicsByName,
      String mode
    ) {
        reportByTopic.forEach((topicName, csvReport) -> {

            long linesIngested = 0;
            long linesErrored = 0;

            // For example, files reporting 10/1 and 5/0 parsed/erroneous lines give 15 ingested
            // and 1 errored.
            for (ICsvFileParsingReport report : csvReport.getReportByFile().values()) {
                linesIngested += report.getParsedLinesCount();
                linesErrored += report.getErroneousLinesCount();
            }

            // A topic with no files still sends all three sums, each as zero.
            long readFilesCount = csvReport.getReportByFile().size();

            // Create tags map
            final var tags = buildTags(mode, topicName);

            MetricsUtil.sendSum(
              "loading.files",
              tags,
              readFilesCount
            );
            MetricsUtil.sendSum(
              "loading.files.lines.ingested",
              tags,
              linesIngested
            );
            MetricsUtil.sendSum(
              "loading.files.lines.errored",
              tags,
              linesErrored
            );
        });
    }

    public static Map<String, String> buildTags(
      String mode,
      String topicName
    ) {
        // Map.of rejects null values, so a null mode or topic name throws a NullPointerException
        // here.
        return Map.of(
          "source.type",
          CSV_SOURCE,
          "mode",
          mode,
          "topic.name",
          topicName
        );
    }
}
