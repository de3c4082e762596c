package com.ixdaro.source.csv.api;

import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.numalib.api.PlatformUtil;

import java.nio.file.Path;

import lombok.Getter;

/**
 * Immutable once built. Instances come from CsvSourceConfigurationBuilder or the deprecated
 * constructor.
 */
public final class CsvSourceConfiguration<I> implements ICsvSourceConfiguration<I> {

    /** Number of parser that will be created for the source. */
    @Getter
    private final int parserThreads;
    /** Default number maximum size when picking up a new batch of files */
    @Getter
    private final int bufferSize;

    /** Mode that determine if the source load the files in synchronous mode */
    private final boolean synchronousMode;
    /**
     * {@link IComparator} used to reorder a collection of files given their path. This comparator has
     * for aim to order files in the loading order preferred by the user.
     */
    @Getter
    private final IComparator<I> fileComparator;

    /** Flag determining if a parsing report should be collected and logged after each load. */
    @Getter
    private final boolean parsingReportEnabled;

    /**
     * Maximum number of anomalies to report in the parsing report.
     * Defaults to {@code 1000}. A higher value will increase the memory usage.
     */
    @Getter
    private final int maxParsingAnomaliesToReport;

    /**
     * @param parserThreads Number of parser threads
     * @param bufferSize The size of the parsing buffer
     * @param synchronousMode When enabled, the {@link ICsvSource source} will wait for the file to be
     *     completely parsed before returning from a call to {@link ICsvSource#loadFromFile(Object,
     *     Object, ICsvParserConfiguration)} or {@link
     *     ICsvSource#loadFromFilesInDirectory(AFileCsvTopic)}. This is mostly useful for testing or
     *     scripting purposes.
     * @param fileComparator {@link IComparator} used to order the directories
     * @deprecated This constructor shouldn't be used by users. Users should switch to the new {@link
     *     CsvSourceConfigurationBuilder builder} provided by the {@link #builder() configuration
     *     builder}.
     */
    @Deprecated(since = "6.1.1", forRemoval = true)
    public CsvSourceConfiguration(
            final int parserThreads,
            final int bufferSize,
            final boolean synchronousMode,
            final IComparator<I> fileComparator
    ) {
        // The report flag and the anomaly limit are read from PropertyRegistry on each call,
        // defaulting to false and 1000.
        this(
                parserThreads,
                bufferSize,
                synchronousMode,
                fileComparator,
                PropertyRegistry.getBoolean(IxdaRoProperty.PARSING_REPORT_ENABLED, false),
                PropertyRegistry.getInteger(IxdaRoProperty.CSV_PARSING_REPORT_MAX_ANOMALIES, 1000));
    }

    /**
     * fileComparator may be null, which is the builder's default.
     */
    private CsvSourceConfiguration(
            final int parserThreads,
            final int bufferSize,
            final boolean synchronousMode,
            final IComparator<I> fileComparator,
            final boolean parsingReportEnabled,
            final int maxParsingAnomaliesToReport
    ) {
        this.parserThreads = parserThreads;
        this.bufferSize = bufferSize;
        this.synchronousMode = synchronousMode;
        this.parsingReportEnabled = parsingReportEnabled;
        this.fileComparator = fileComparator;
        this.maxParsingAnomaliesToReport = maxParsingAnomaliesToReport;
    }

    /**
     * Integer division, then clamped: 1 processor gives 0 and is raised to 2, 12 gives 6, and 32
     * gives 16 and is capped at 8.
     */
    public static int getDefaultParserThreads() {
        // Half of the processors, kept between 2 and 8
        final int parserThreadDefault =
                Math.clamp(PlatformUtil.getProcessorCount() / 2, 2, 8);
        return parserThreadDefault;
    }

    @Override
    public boolean getSynchronousMode() {
        return this.synchronousMode;
    }

    /**
     * Both factories return the same builder type. builderForLocalFiles only fixes the file
     * identifier type to Path.
     */
    public static <I> CsvSourceConfigurationBuilder<I> builder() {
        return new CsvSourceConfigurationBuilder<>();
    }

    /**
     * Creates a new {@link CsvSourceConfiguration configuration} builder for a {@link ICsvSource
     * source} pulling data from the local filesystem.
     *
     * @return The builder
     */
    public static CsvSourceConfigurationBuilder<Path> builderForLocalFiles() {
        return new CsvSourceConfigurationBuilder<>();
    }

    /**
     * Copies all six fields into a fresh builder.
     */
    public CsvSourceConfigurationBuilder<I> toBuilder() {
        return new CsvSourceConfigurationBuilder<I>()
                .parserThreads(this.parserThreads)
                .bufferSize(this.bufferSize)
                .synchronousMode(this.synchronousMode)
                .fileComparator(this.fileComparator)
                .maxParsingAnomalies(this.maxParsingAnomaliesToReport)
                .parsingReportEnabled(this.parsingReportEnabled);
    }

    @Override
    public String toString() {
        // The comparator and the anomaly limit are left out of the text.
        return "CSVSourceConfiguration{"
                + "parserThreads="
                + this.parserThreads
                + "; bufferSize="
                + this.bufferSize
                + "; synchronousMode="
                + this.synchronousMode
                + "; parsingReportEnabled="
                + this.parsingReportEnabled
                + "}";
    }

    /** Builder for the {@link CsvSourceConfiguration}. */
    public static final class CsvSourceConfigurationBuilder<I> {

        /** Default size of the reception buffer. */
        public static final int DEFAULT_BUFFER_SIZE = 64;

        /** Default number of {@link ICsvParser parser} to start for the given source. */
        @Deprecated(since = "6.1.14", forRemoval = true)
        public static final int DEFAULT_PARSER_THREADS =
                CsvSourceConfiguration.getDefaultParserThreads();

        /** Default {@link IComparator comparator} used to order files in the source. */
        private IComparator<I> fileComparator = null;

        /** Default value for the
         * {@link CsvSourceConfiguration#synchronousMode synchronous mode flag}.*/
        private boolean synchronousMode = false;
        /** Default size of the reception buffer for a {@link ICsvSource source}. */
        private int bufferSize = DEFAULT_BUFFER_SIZE;
        /** Default number of {@link ICsvParser parser} to start for the given source. */
        private int parserThreads = CsvSourceConfiguration.getDefaultParserThreads();
        /** Flag controlling if a parsing summary should be produced. */
        private boolean parsingReportEnabled =
                PropertyRegistry.getBoolean(IxdaRoProperty.PARSING_REPORT_ENABLED, false);
        /** Maximum number of anomalies that can be collected for a parsing report. */
        private int maxParsingAnomalies = PropertyRegistry.getInteger(
                IxdaRoProperty.CSV_PARSING_REPORT_MAX_ANOMALIES, 1000);

        /**
         * The field initializers read the property values at construction time, so each new
         * builder picks up the current properties.
         */
        @Deprecated(since = "6.1.1", forRemoval = true)
        public CsvSourceConfigurationBuilder() {}

        /**
         * @param fileComparator The {@link IComparator comparator} to sort the {@link Path paths} of the
         *     CSV files considered by the {@link ICsvSource CSV source} by ascending order.
         * @return The builder
         */
        public CsvSourceConfigurationBuilder<I> fileComparator(final IComparator<I> fileComparator) {
            this.fileComparator = fileComparator;
            return this;
        }

        /**
         * Configure the number of {@link ICsvParser parsers} started for the {@link ICsvSource source}.
         *
         * @param parserThreads The number of parser threads
         * @return The builder
         */
        public CsvSourceConfigurationBuilder<I> parserThreads(final int parserThreads) {
            // No range check. Values below 1 are stored as given.
            this.parserThreads = parserThreads;
            return this;
        }

        /**
         * Configure the size of the reception buffer for a {@link ICsvSource source}: the maximum number
         * of files the source can process at the same time. New files will only be processed as soon as
         * some of the currently processed files terminate the loading phase. The loading of the next
         * file therefore needs to wait for parsers to finish the current files before it can start.
         *
         * @param bufferSize The max number of files processed at a given time
         * @return The builder
         */
        public CsvSourceConfigurationBuilder<I> bufferSize(final int bufferSize) {
            // No range check is made on the buffer size.
            this.bufferSize = bufferSize;
            return this;
        }

        /**
         * Configure the behaviour of the {@link ICsvSource source} in synchronous mode: when enabled,
         * the source will wait for the file to be completely parsed before returning from a call to
         * {@link ICsvSource#loadFromFile(Object, Object, ICsvParserConfiguration)} or {@link
         * ICsvSource#loadFromFilesInDirectory(AFileCsvTopic)}.
         *
         * @param synchronousMode {@code true} to activate the synchronous mode of the source
         * @return The builder
         */
        public CsvSourceConfigurationBuilder<I> synchronousMode(final boolean synchronousMode) {
            this.synchronousMode = synchronousMode;
            return this;
        }

        /**
         * Configure whether to collect and log a parsing report at the end of each file loading process.
         * The report contains details about parsing anomalies (invalid rows, datastore errors) and
         * processing statistics (lines processed, records committed, loading time). Only anomalies and
         * errors are captured - successful operations are not tracked.
         *
         * @param parsingReportEnabled {@code true} to enable parsing report collection and logging
         * @return The builder
         */
        public CsvSourceConfigurationBuilder<I> parsingReportEnabled(final boolean parsingReportEnabled) {
            this.parsingReportEnabled = parsingReportEnabled;
            return this;
        }

        /**
         * Configure the maximum number of anomalies to collect in the parsing report.
         * When enabled, this property bounds the memory used to keep anomalies' details.
         * When the limit is reached, any subsequent anomaly will not be recorded. Defaults to {@code 1000}
         * if the {@link IxdaRoProperty#CSV_PARSING_REPORT_MAX_ANOMALIES property} is not set.
         *
         * @param maxParsingAnomalies the maximum number of anomalies to collect
         * @return The builder
         */
        public CsvSourceConfigurationBuilder<I> maxParsingAnomalies(int maxParsingAnomalies) {
            // A later call to parsingReportEnabled(false) turns the report off again, so the order
            // of the two calls matters.
            this.maxParsingAnomalies = maxParsingAnomalies;
            // Enabling the parsing report if it was not before this call
            this.parsingReportEnabled = true;
            return this;
        }

        /** @return A configured source configuration object. */
        public CsvSourceConfiguration<I> build() {
            // Each call creates a new configuration, so the builder can be reused and modified
            // afterwards.
            return new CsvSourceConfiguration<>(
                    this.parserThreads,
                    this.bufferSize,
                    this.synchronousMode,
                    this.fileComparator,
                    this.parsingReportEnabled,
                    this.maxParsingAnomalies);
        }

    }
}
