package com.ixdaro.source.csv.internal.parser.impl;

import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.csv.api.ICsvDataProvider;
import com.ixdaro.source.csv.api.IFileInfo;
import com.ixdaro.source.csv.internal.parser.channels.GzipChannelHolder;
import com.ixdaro.source.csv.internal.parser.channels.IReadableByteChannelHolder;
import com.ixdaro.source.csv.internal.parser.channels.LazyReadableByteChannelHolder;
import com.ixdaro.source.csv.internal.reporting.CsvFileParsingReport;
import com.ixdaro.source.csv.internal.util.BackgroundInputStream;
import com.ixdaro.source.csv.internal.util.zip.ZipEntryFileInfo;
import com.ixdaro.source.csv.internal.util.zip.tar.TarEntry;
import com.ixdaro.source.csv.internal.util.zip.tar.TarEntryFileInfo;
import com.ixdaro.source.csv.internal.util.zip.tar.TarInputStream;
import com.ixdaro.tech.concurrency.internal.ILatch;
import com.ixdaro.tech.concurrency.internal.Latch;
import com.ixdaro.tech.concurrency.internal.util.NamedThreadFactory;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * <p>
 * A {@link FileTask} instance is a task responsible for handling an incoming
 * file or archived files for stream based parsing (i.e., for parsing a
 * potentially infinite file line by line).
 *
 * @param <I> the type of identifier for the indexed file
 */
public class FileTask<I> {

    /** Logger. */
    protected static final Logger OLD_LOGGER = Logger.getLogger(FileTask.class.getName());

    /** Logger. */
    protected static final Logger LOGGER = SourceLoggerConstants.CSV_LOGGER;

    /**
     * Pool used to decompress zipped or tarballed files and for that decouple
     * decompression process from actual reading.
     */
    public static final ExecutorService DECOMPRESSION_POOL =
            Executors.newCachedThreadPool(new NamedThreadFactory(
                    "decompressor"));

    /** File parsing context. */
    @Getter(value = AccessLevel.PUBLIC)
    public final ParserContext<I> context;

    /**
     * csv data provider giving access to the
     * file parsed by this instance.
     */
    protected final ICsvDataProvider<I> dataProvider;

    /** inner asynchronous completion signaling logic. */
    protected final ILatch latch;

    /** Parsing report of the task, if reporting is enabled. */
    @Getter(value = AccessLevel.PUBLIC)
    protected final CsvFileParsingReport report;

    /** Resource to close at completion. */
    protected Closeable closeable;

    /**
     * Default Constructor.
     *
     * @param context        the context used to parse file
     * @param dataProvider   the data provider containing information about
     *                       the file to process
     */
    public FileTask(final ParserContext<I> context,
            final ICsvDataProvider<I> dataProvider) {
        this.context = context;
        this.dataProvider = dataProvider;
        this.latch = new Latch();
        // The report stays null when parsing reports are disabled in the parent source's
        // configuration, so getReport callers must allow for null.
        this.report = context.parentSource.getConfiguration()
                .isParsingReportEnabled() ?
                new CsvFileParsingReport(
                        dataProvider.getFileInfo().getFullName(),
                        context.parentSource.getConfiguration()
                                .getMaxParsingAnomaliesToReport())
                : null;
        this.closeable = null;
    }

    /**
     * Signals some readers are starting processing the file identified in this task.
     */
    public void registerChannelTask() {
        // Calls must be balanced with unregisterChannelTask, since the latch count decides when
        // onCompletion closes the file's resources.
        this.latch.increment();
    }

    /**
     * Signals some readers have finished processing one of the channel created from
     * this file.
     */
    public void unregisterChannelTask() {
        this.latch.decrement();
    }

    /**
     * Starts this task (reading and parsing).
     *
     * @throws IOException if something wrong happens while reading this task file
     */
    public void start() throws IOException {
        IFileInfo<I> fileInfo = this.dataProvider.getFileInfo();
        IFileInfo.FileType fileType = fileInfo.getFileType();
        switch(fileType) {
            case ZIP:
                handleZipFile (fileInfo);
                break;
            case TGZ:
                handleTgzFile (fileInfo);
                break;
            case GZIP:
                handleGzipFile(fileInfo);
                break;
            case FLAT:
                // the channel is opened lazily, when first requested
                final IReadableByteChannelHolder channelHolder =
                        new LazyReadableByteChannelHolder(
                                this.dataProvider::openReadableByteChannel
                        );
                // Stored before the holder is handed over, so onCompletion can close it.
                this.closeable = channelHolder;
                this.context.processChannel(this, fileInfo, channelHolder);
                break;
            default:
                throw new IxdaRoRuntimeException(
                        "FileTask is not able to handle "
                                + fileType + " types of files.");
        }

        // The completion callback is installed only after every channel or entry has been
        // dispatched, and it closes whatever closeable holds.
        latch.setCompletion(this::onCompletion);
        // In synchronous mode start waits on the latch before returning; otherwise the latch is
        // shut down and start returns at once.
        if (this.context.parentSource.getConfiguration().getSynchronousMode()) {
            latch.awaitCompletion();
        } else {
            latch.shutdown();
        }

    }

    /** Handles a ZIP file, passing all channels one by one to the internal context. */
    protected void handleZipFile(final IFileInfo<I> fileInfo) throws IOException {
        final ReadableByteChannel readableByteChannel = this.dataProvider.openReadableByteChannel();
        final InputStream is = Channels.newInputStream(readableByteChannel);
        final ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
        // Only the outermost stream is kept, because closing a ZipInputStream also closes the
        // streams it wraps.
        this.closeable = zis;
        ZipEntry currentEntry = null;

        try {
            // ZipInputStream.getNextEntry skips any unread bytes of the current entry, so each entry's
            // data has to be consumed through its stream before the loop moves on.
            while (null != (currentEntry = zis.getNextEntry())) {
                // Directory entries carry no data and are skipped.
                if (!currentEntry.isDirectory()) {
                    final IFileInfo<I> channelInfo = new ZipEntryFileInfo<>(fileInfo, currentEntry);
                    // Each entry is read on DECOMPRESSION_POOL, so decompression runs apart from
                    // parsing.
                    final InputStream backgroundStream = new BackgroundInputStream(zis, DECOMPRESSION_POOL);
                    this.context.processStream(this, channelInfo, backgroundStream);
                }
            }
        } catch (IOException | RuntimeException e) {
            // The completion callback is not installed yet, so the archive is closed here.
            onCompletion();
            throw e;
        }
    }

    /** Handles a tarball compressed with GZIP, passing all channels one by one to the internal context. */
    protected void handleTgzFile(final IFileInfo<I> fileInfo) throws IOException {
        final ReadableByteChannel readableByteChannel = this.dataProvider.openReadableByteChannel();
        // The channel is what gets closed if the gzip header cannot be read.
        this.closeable = readableByteChannel;

        TarEntry currentEntry;

        try {
            final InputStream is = Channels.newInputStream(readableByteChannel);
            // The archive bytes are gunzipped first and then split into tar entries.
            final GZIPInputStream zis = new GZIPInputStream(new BufferedInputStream(is));
            final TarInputStream tis = new TarInputStream(zis);
            // Only the tar stream is kept for closing at completion.
            this.closeable = tis;

            // Get the first entry in the archive
            while (null != (currentEntry = tis.getNextEntry())) {

                // Consume all files contained into this archive
                if (!currentEntry.isDirectory()) {
                    final IFileInfo<I> localFileInfo = new TarEntryFileInfo<>(fileInfo, currentEntry);
                    final InputStream backgroundStream = new BackgroundInputStream(tis, DECOMPRESSION_POOL);
                    this.context.processStream(this, localFileInfo, backgroundStream);
                }
            }
        } catch (IOException | RuntimeException e) {
            // The completion callback is not installed yet, so the archive is closed here.
            onCompletion();
            throw e;
        }
    }

    /** Handles a content compressed with GZIP, passing the channel to the internal context. */
    protected void handleGzipFile(final IFileInfo<I> fileInfo) {
        // The holder receives a way to open the channel, not an open channel, so opening is left
        // to the holder.
        final IReadableByteChannelHolder channelHolder =
                new GzipChannelHolder(this.dataProvider::openReadableByteChannel);
        this.closeable = channelHolder;
        this.context.processChannel(this, fileInfo, channelHolder);
    }

    /**
     * Callback to run after completion of all parallel parsing tasks on resources from the
     * parent file.
     */
    protected void onCompletion() {
        // Null when no handler stored a resource.
        if (this.closeable != null) {
            try {
                this.closeable.close();
            } catch (IOException e) {
                // A close failure is only logged, so completion never fails because of it.
                LoggerSwitcher.warning(OLD_LOGGER, LOGGER, () -> "Could not close input stream for " + this.dataProvider, e);
            }
        }
    }
}
