/*
 * Reads one data file according to its type and hands its content to the parser context. For ZIP
 * and TGZ archives, each non-directory entry becomes a stream passed to processStream; GZIP and
 * flat files become a channel holder passed to processChannel. Channel tasks count themselves on
 * the latch through registerChannelTask and unregisterChannelTask. After dispatch, start sets
 * onCompletion, which closes the outermost resource opened for the file, as the latch's
 * completion. It then either waits on the latch in synchronous mode or shuts the latch down and
 * returns.
 */
package com.selsaren.msg.csv.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.msg.csv.reporting.impl.CsvFileParsingReport;
import com.ixdaro.msg.reporting.ICsvFileParsingReport;
import com.ixdaro.source.csv.internal.parser.channels.GzipChannelHolder;
import com.ixdaro.source.csv.internal.parser.channels.IReadableByteChannelHolder;
import com.ixdaro.source.csv.internal.parser.channels.LazyReadableByteChannelHolder;
import com.selsaren.msg.csv.ICsvDataProvider;
import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.util.ILatch;
import com.selsaren.util.impl.BackgroundInputStream;
import com.selsaren.util.impl.NamedThreadFactory;
import com.selsaren.util.tar.impl.TarEntry;
import com.selsaren.util.tar.impl.TarInputStream;
import com.quartetfs.fwk.Registry;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileTask<I> {

	protected static final Logger logger = Logger.getLogger(FileTask.class.getName());

	/** Decompression thread pool. Threads are stopped after 60 secs of idle time. */
	public static final ExecutorService DECOMPRESSION_POOL = Executors.newCachedThreadPool(new NamedThreadFactory("decompressor"));

	public final ParserContext<I> context;

	protected final ICsvDataProvider<I> dataProvider;

	protected final ILatch latch;

    /**
     * Parsing report keyed by the file's full name; null when reporting is disabled, so callers of
     * getReport must allow for null.
     */
    protected final ICsvFileParsingReport report;
	/**
	 * Outermost resource opened for the file, closed by onCompletion; each handler overwrites it,
	 * so the last assignment is the one closed, and it stays null if start throws on an
	 * unsupported type.
	 */
	protected Closeable closeable;

	public FileTask(ParserContext<I> context, ICsvDataProvider<I> dataProvider, boolean reportEnabled) {
		this.context = context;
		this.dataProvider = dataProvider;
		this.latch = Registry.create(ILatch.class);
        this.report = reportEnabled ? new CsvFileParsingReport(dataProvider.getFileInfo().getFullName()) : null;
        this.closeable = null;
	}

	public ParserContext<I> getContext() {
		return context;
	}

    public ICsvFileParsingReport getReport() {
        return report;
    }

	public void registerChannelTask() {
		this.latch.increment();
	}

	public void unregisterChannelTask() {
		this.latch.decrement();
	}

	public void start() throws IOException {
		IFileInfo<I> fileInfo = dataProvider.getFileInfo();
		IFileInfo.FileType fileType = fileInfo.getFileType();
		switch (fileType) {
			case ZIP:
				handleZipFile(fileInfo);
				break;
			case TGZ:
				handleTgzFile(fileInfo);
				break;
			case GZIP:
				handleGzipFile(fileInfo);
				break;
			case FLAT:
				// The holder is given the provider's open method rather than an already opened
				// channel.
				IReadableByteChannelHolder channelHolder = new LazyReadableByteChannelHolder(this.dataProvider::openReadableByteChannel);
				this.closeable = channelHolder;
				this.context.processChannel(this, fileInfo, channelHolder);
				break;
			default:
				throw new IxdaRoRuntimeException("FileTask is not able to handle " + fileType + " types of files.");
		}

		// completion
		this.latch.setCompletion(this::onCompletion);

		// in synchronous mode we block until all parser tasks complete
		if (this.context.parentSource.getConfiguration().getSynchronousMode()) {
			// Blocks the calling thread until the channel tasks registered on this file's latch
			// are done.
			this.latch.awaitCompletion();
		} else {
			this.latch.shutdown();
		}
	}


	protected void handleZipFile(IFileInfo<I> zipFile) throws IOException {
		// Get an input stream on the file data
		ReadableByteChannel readableByteChannel = dataProvider.openReadableByteChannel();
		InputStream is = Channels.newInputStream(readableByteChannel);
		final ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
		this.closeable = zis;
		ZipEntry currentEntry = null;

		try {
			//for each entry, read all the csv
			while (null != (currentEntry = zis.getNextEntry())) {
				// ignore directories
				if (!currentEntry.isDirectory()) {
					IFileInfo<I> channelInfo = new ZipEntryFileInfo<>(zipFile, currentEntry);
					// copy to plug a background thread
					InputStream backgroundStream = new BackgroundInputStream(zis, DECOMPRESSION_POOL);
					context.processStream(this, channelInfo, backgroundStream);
				}
			}
		} catch (IOException | RuntimeException e) {
			// The completion callback is only set after dispatch returns, so on failure the stream
			// is closed here before the exception is rethrown to the caller of start.
			onCompletion();
			throw e;
		}
	}

	protected void handleTgzFile(final IFileInfo<I> tgzFile) throws IOException {
		// Get an input stream on the file data
		ReadableByteChannel readableByteChannel = dataProvider.openReadableByteChannel();
		// The raw channel is recorded first so it is still closed if building the GZIP or TAR
		// stream fails; it is then replaced by the TAR stream that wraps it.
		this.closeable = readableByteChannel;
		try {
			InputStream is = Channels.newInputStream(readableByteChannel);
			final GZIPInputStream zis = new GZIPInputStream(new BufferedInputStream(is));
			final TarInputStream tis = new TarInputStream(zis);
			this.closeable = tis;
			TarEntry currentEntry = null;
			//for each entry, read all the csv
			while (null != (currentEntry = tis.getNextEntry())) {
				// ignore directories
				if (!currentEntry.isDirectory()) {
					IFileInfo<I> localFileInfo = new TarEntryFileInfo<>(tgzFile, currentEntry);
					// copy to plug a background thread
					InputStream backgroundStream = new BackgroundInputStream(tis, DECOMPRESSION_POOL);
					context.processStream(this, localFileInfo, backgroundStream);
				}
			}
		} catch (IOException | RuntimeException e) {
			onCompletion();
			throw e;
		}
	}

	protected void handleGzipFile(IFileInfo<I> gzipFile) throws IOException {
		// Decompression is left to the holder, which is given the provider's open method; the
		// holder itself becomes the resource closed on completion.
		IReadableByteChannelHolder channelHolder = new GzipChannelHolder(this.dataProvider::openReadableByteChannel);
		this.closeable = channelHolder;
		this.context.processChannel(this, gzipFile, channelHolder);
	}

	protected void onCompletion() {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// The IOException is not passed to the logger, so only the provider is named in
				// the warning.
				logger.log(Level.WARNING, "Could not close input stream for " + dataProvider);
			}
		}
	}

}
