package com.ixdaro.source.csv.internal.reporting;

import com.ixdaro.source.csv.api.report.ICsvAnomaly;
import com.ixdaro.source.csv.api.report.ICsvFileParsingReport;
import com.ixdaro.source.csv.internal.parser.impl.ParserResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Default class to store the reports of the parse of a given file.
 *
 *
 */
public final class CsvFileParsingReport implements ICsvFileParsingReport {

    /**
     * Number of lines to consider at once during the {@link #recordLineSuccessfullyParsed(long) logging of the correctly parsed lines}.
     *
     * @see #parsedLines
     */
    private static final int ARRAY_SIZE = 1000;

    /**
     * Path to the file being parsed. Can be absolute or relative.
     */
    private final String file;

    /**
     * List of all anomalies detected during the parsing.
     *
     * <p>
     * They are stored by type so that they can also be retrieved by type.
     */
    private final Map<ICsvAnomaly.CsvAnomalyTypeEnum, List<ICsvAnomaly>> anomaliesByType;

    /**
     * Count of lines correctly parsed.
     */
    private final AtomicInteger parsedLinesCount;

    /**
     * Total count of lines parsed (whether they were correctly parsed or not).
     *
     * @see #parsedLines
     */
    private final AtomicLong totalLinesCount;

    /**
     * List of boolean arrays tracking, for each {@value #ARRAY_SIZE} consecutive line, whether they have been correctly parsed or not.
     *
     * @see #recordLineSuccessfullyParsed(long)
     * @see #ARRAY_SIZE
     */
    private final List<boolean[]> parsedLines;

    /**
     * Maximal number of errors to report.
     *
     * <p>
     * This limit is used to cap the number of errors logged in {@link #anomaliesByType}.
     */
    private final int maxParsingAnomaliesToReport;

    /**
     * Number of logged {@link #anomaliesByType}.
     *
     * <p>
     * This variable is used to ensure that the number of logged errors does not become too large, since the actual size of {@link #anomaliesByType} is not accurate
     * enough under concurrent increments.
     */
    private final AtomicInteger loggedAnomalies;

    /**
     * Number of anomalies that are not warnings, counted even beyond {@link #maxParsingAnomaliesToReport}.
     *
     * @see #anomaliesByType
     */
    private final AtomicInteger errorAnomalies;

    private final AtomicLong cumulativeReadingTime;

    private final AtomicLong cumulativeDecodingTime;

    private final AtomicLong cumulativeSplittingTime;

    private final AtomicLong cumulativeWaitingTime;

    private final LongAdder cumulativeParsingTime;

    private final LongAdder cumulativePublishingTime;

    private final AtomicLong totalBytesCount;

    private final AtomicLong totalPublishedLines;


    /**
     * Constructor.
     *
     * @param fileName                    Path to the file parsed. Can be relative or absolute.
     * @param maxParsingAnomaliesToReport maximal errors to report overall
     */
    public CsvFileParsingReport(final String fileName, final int maxParsingAnomaliesToReport) {
        this.anomaliesByType = Collections.synchronizedMap(new EnumMap<ICsvAnomaly.CsvAnomalyTypeEnum, List<ICsvAnomaly>>(ICsvAnomaly.CsvAnomalyTypeEnum.class));
        this.parsedLinesCount = new AtomicInteger(0);
        this.totalLinesCount = new AtomicLong(0);
        this.parsedLines = Collections.synchronizedList(new ArrayList<>());
        this.loggedAnomalies = new AtomicInteger(0);
        this.errorAnomalies = new AtomicInteger(0);
        this.file = fileName;
        this.maxParsingAnomaliesToReport = maxParsingAnomaliesToReport;

        this.cumulativeReadingTime = new AtomicLong(0);
        this.cumulativeDecodingTime = new AtomicLong(0);
        this.cumulativeSplittingTime = new AtomicLong(0);
        this.cumulativeWaitingTime = new AtomicLong(0);
        this.cumulativeParsingTime = new LongAdder();
        this.cumulativePublishingTime = new LongAdder();

        this.totalBytesCount = new AtomicLong(0);
        this.totalPublishedLines = new AtomicLong(0);
    }

    @Override
    public long getCumulativeReadingTime() {
        return this.cumulativeReadingTime.get();
    }

    @Override
    public long getCumulativeDecodingTime() {
        return this.cumulativeDecodingTime.get();
    }

    @Override
    public long getCumulativeSplittingTime() {
        return this.cumulativeSplittingTime.get();
    }

    @Override
    public long getCumulativeWaitingTime() {
        return this.cumulativeWaitingTime.get();
    }

    @Override
    public long getCumulativeParsingTime() {
        return this.cumulativeParsingTime.sum();
    }

    @Override
    public long getCumulativePublishingTime() {
        return this.cumulativePublishingTime.sum();
    }

    /**
     * Compute the total cumulative time of all the different components of the parsing chain.
     *
     * @return total time spent by all the tasks.
     *
     * @see #getCumulativeDecodingTime()
     * @see #getCumulativeParsingTime()
     * @see #getCumulativePublishingTime()
     * @see #getCumulativeReadingTime()
     * @see #getCumulativeSplittingTime()
     * @see #getCumulativeWaitingTime()
     */
    @Override
    public long getCumulativeTime() {
        return getCumulativeReadingTime() + getCumulativeDecodingTime() + getCumulativeSplittingTime() + getCumulativeWaitingTime() + getCumulativeParsingTime() + getCumulativePublishingTime();
    }

    /**
     * A file is considered as successfully parsed if all the reported anomalies are warnings.
     *
     * @return {@code true} if the file was successfully parsed.
     */
    @Override
    public boolean isParsingSuccessful() {
        return this.errorAnomalies.get() == 0;
    }

    /**
     * Path to the file.
     *
     * @return the path to the file parsed.
     */
    @Override
    public String getFilePath() {
        return this.file;
    }

    /**
     * Get the number of anomalies stored in the report.
     *
     * @return the number of stored anomalies, at most {@link #maxParsingAnomaliesToReport}.
     */
    @Override
    public long getAnomalyCount() {
        return this.anomaliesByType.values().stream().mapToLong(List::size).sum();
    }

    /**
     * Get the number of lines successfully parsed.
     */
    @Override
    public long getParsedLinesCount() {
        return parsedLinesCount.get();
    }

    /**
     * Get the number of anomalies that are not warnings.
     */
    @Override
    public long getErroneousLinesCount() {
        return errorAnomalies.get();
    }

    /**
     * Get the total lines count.
     * <p>
     * Take multi-threading into account.
     */
    @Override
    public long getTotalLinesCount() {
        return this.totalLinesCount.get();
    }

    @Override
    public boolean isLineSuccessfullyParsed(final int index) {
        final int chunkIndex = index / ARRAY_SIZE;
        return chunkIndex < parsedLines.size() && parsedLines.get(chunkIndex)[index % ARRAY_SIZE];
    }

    /**
     * Return the list of all anomalies reported.
     *
     * @return the list of anomalies reported when parsing the file.
     *
     * @see #getAnomaliesByType()
     */
    @Override
    public List<ICsvAnomaly> getAnomalies() {
        return this.anomaliesByType.values().stream().flatMap(Collection::stream).toList();
    }

    /**
     * Return the list of all anomalies reported, classified by {@link ICsvAnomaly.CsvAnomalyTypeEnum}.
     *
     * @return the list of all anomalies reported.
     */
    @Override
    public Map<ICsvAnomaly.CsvAnomalyTypeEnum, List<ICsvAnomaly>> getAnomaliesByType() {
        return this.anomaliesByType;
    }


    @Override
    public long getFetchedByteCount() {
        return this.totalBytesCount.get();
    }

    @Override
    public long getTotalPublishedLines() {
        return this.totalPublishedLines.get();
    }

    /**
     * Add an anomaly to the parsing report. Anomalies that are not warnings are always counted, but only the first
     * {@link #maxParsingAnomaliesToReport} anomalies are stored.
     *
     * @param anomaly the anomaly to add.
     */
    @Override
    public void registerAnomaly(final ICsvAnomaly anomaly) {
        if (!anomaly.isWarning()) {
            this.errorAnomalies.getAndIncrement();
        }
        if (this.loggedAnomalies.getAndIncrement() < this.maxParsingAnomaliesToReport) {
            this.anomaliesByType.putIfAbsent(anomaly.getType(), Collections.synchronizedList(new ArrayList<>()));
            this.anomaliesByType.get(anomaly.getType()).add(anomaly);
        }
    }

    @Override
    public void recordTotalLinesCount(final int lineCount) {
        this.totalLinesCount.addAndGet(lineCount);
    }

    @Override
    public void recordCumulativeReadingTime(final long readingTime) {
        this.cumulativeReadingTime.addAndGet(readingTime);
    }


    @Override
    public void recordCumulativeDecodingTime(final long decodingTime) {
        this.cumulativeDecodingTime.addAndGet(decodingTime);
    }


    @Override
    public void recordCumulativeWaitingTime(final long waitingTime) {
        this.cumulativeWaitingTime.addAndGet(waitingTime);
    }

    @Override
    public void recordCumulativeSplittingTime(final long splittingTime) {
        this.cumulativeSplittingTime.addAndGet(splittingTime);
    }


    public void recordCumulativeParsingTime(final long parsingTime) {
        this.cumulativeParsingTime.add(parsingTime);
    }


    public void recordCumulativePublishingTime(final long publishingTime) {
        this.cumulativePublishingTime.add(publishingTime);
    }


    @Override
    public void recordLineSuccessfullyParsed(final long lineIndex) {
        this.parsedLinesCount.getAndIncrement();
        int chunkIndex = (int) (lineIndex / ARRAY_SIZE);
        while (this.parsedLines.size() <= chunkIndex) {
            this.parsedLines.add(new boolean[ARRAY_SIZE]);
        }
        this.parsedLines.get(chunkIndex)[(int) (lineIndex % ARRAY_SIZE)] = true;
    }


    public void recordFetchedByteCount(final long byteCount) {
        this.totalBytesCount.addAndGet(byteCount);
    }


    public void recordPublishedLines(final long totalPublishedLines) {
        this.totalPublishedLines.addAndGet(totalPublishedLines);
    }


    public void recordParserResult(final ParserResult<?> result) {
        this.recordCumulativeReadingTime(result.getReadingTime());
        this.recordCumulativeDecodingTime(result.getDecodingTime());
        this.recordCumulativeWaitingTime(result.getWaitingTime());
        this.recordCumulativeSplittingTime(result.getStrippingTime());
        this.recordCumulativeParsingTime(result.getParsingTime());
        this.recordCumulativePublishingTime(result.getPublishingTime());

        this.recordFetchedByteCount(result.getByteCount());
        this.recordPublishedLines(result.getUsedLines());
        this.recordTotalLinesCount(result.getLineCount());
    }

}
