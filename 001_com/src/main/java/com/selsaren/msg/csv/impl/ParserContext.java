package com.selsaren.msg.csv.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.msg.csv.reporting.ICsvTopicParsingReport;
import com.ixdaro.msg.csv.reporting.impl.CsvTopicParsingReport;
import com.ixdaro.source.csv.internal.parser.channels.AlreadyOpenedChannelHolder;
import com.ixdaro.source.csv.internal.parser.channels.IReadableByteChannelHolder;
import com.selsaren.msg.IMessage;
import com.selsaren.msg.IMessageChannel;
import com.selsaren.msg.csv.ICSVParserConfiguration;
import com.selsaren.msg.csv.ICSVSource;
import com.selsaren.msg.csv.ICsvDataProvider;
import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.msg.csv.ILineReader;
import com.selsaren.msg.csv.IParsingInfo;
import com.selsaren.msg.csv.policy.ICsvParserConfigPolicy;
import com.selsaren.util.ICompletion;
import com.selsaren.util.ILatch;
import com.quartetfs.fwk.Registry;

import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The context of the parsing of CSV(s)
 * 
 * Stores some generic parsing information and give access to resources classes such as the 
 * {@link ParserThreadPool}
 *
 * @param <I> the identifier type
 */
public class ParserContext<I> implements ICSVParserConfiguration {

	private final static Logger logger = Logger.getLogger(ParserContext.class.getName());

	/** The configuration of this context */
	protected final ICSVParserConfiguration cfg;
	/** The manager for end of lines fallbacks */
	protected final EndOfLineManagement eol;

	/** The thread pool implementation to be used */
	protected final ParserThreadPool threadPool;
	/** The channel to receive the parsing results */
	protected final IMessageChannel<IFileInfo<I>, ILineReader> messageChannel;

	/** The creation time, in nanoseconds. */
	protected long creationTime;
	/** The CSV source this context belongs to */
	protected final ICSVSource<I> parentSource;

	/** The total number of bytes parsed */
	protected final AtomicLong totalBytes = new AtomicLong(0);

	/** The total number of lines (= messages) parsed */
	protected final AtomicLong totalLines = new AtomicLong(0);

	/** The total number of objects published (can be different from the number of lines with multiplexing) */
	protected final AtomicLong totalPublished = new AtomicLong(0);

	/**
	 * The Latch that counts the number of channels currently being parsed.
	 * It is shutdown when {@link #shutdown()} is called
	 */
	protected final ILatch channelLatch;

	/**
	 * The publication queues, one per publication subject.
	 */
	protected final ConcurrentMap<String, PublicationQueue<I>> publicationQueues;

	/** Whether the final report should be generated */
	protected final boolean reportEnabled;
	/** The final report */
	protected final ICsvTopicParsingReport topicReport;

	/**
	 * Initializes a new parsing context.
	 * 
	 * @param parentSource the CSV source this context belongs to
	 * @param cfg the configuration of the parser
	 * @param threadPool the thread pool to be used
	 * @param messageChannel the message channel to use for publication
	 * @param reportEnabled whether report must be generated
	 */
	public ParserContext(
			ICSVSource<I> parentSource,
			ICSVParserConfiguration cfg,
			ParserThreadPool threadPool,
			IMessageChannel<IFileInfo<I>, ILineReader> messageChannel,
			boolean reportEnabled) {
		super();
		this.parentSource = parentSource;
		this.cfg = cfg;
		this.eol = new EndOfLineManagement(cfg.getCharset());

		this.threadPool = threadPool;
		this.messageChannel = messageChannel;

		// Taken once at construction; nanoTime values only mean something as differences against
		// another nanoTime reading.
		this.creationTime = System.nanoTime();

		this.channelLatch = Registry.create(ILatch.class);
		this.publicationQueues = new ConcurrentHashMap<>();
		
		this.reportEnabled = reportEnabled;
		// The report is only allocated when reporting is enabled; getTopicReport() returns null
		// otherwise, so callers must check reportEnabled first.
		this.topicReport = this.reportEnabled ? new CsvTopicParsingReport(messageChannel.getTopic(), cfg.getColumns()) : null;
	}

	/**
	 * Processes the provided files.
	 * @param files the list of files to parse
	 */
	public void processFiles(Collection<? extends ICsvDataProvider<I>> files) {
		// Failures are collected rather than rethrown so that one bad file does not stop the
		// remaining files from being processed.
		final List<ICsvDataProvider<I>> failedFiles = new ArrayList<>();

		for (ICsvDataProvider<I> file : files) {
			try {
				// Files refused by the parser policy are skipped with a log line and are not
				// counted as failures.
				if (this.getParserPolicy().canReadFile(file)) {
					processFile(file);
				} else if (logger.isLoggable(Level.INFO)) {
					logger.info("The CSV file " + file.getFileInfo().getFullName() + " has been skipped because the limit has been reached in the parser policy.");
				}
			} catch (Exception e) {
				// The exception itself is dropped here; processFile has already logged it at
				// SEVERE before rethrowing.
				failedFiles.add(file);
			}
		}

		// Thrown only after every file has been attempted, and it lists all failed providers in
		// one message.
		if (!failedFiles.isEmpty()) {
			throw new IxdaRoRuntimeException("The parsing of some files has failed: " + failedFiles);
		}
	}

	/**
	 * Processes a single file.
	 * @param dataProvider the data provider
	 */
	protected void processFile(ICsvDataProvider<I> dataProvider) {
		try {
			final FileTask<I> fileTask = createFileTask(this, dataProvider, reportEnabled);
			fileTask.start();
		} catch (final Throwable t) {
			// Throwable is caught so that Errors are logged too; RuntimeExceptions are rethrown
			// unchanged and anything else is wrapped.
			logger.log(Level.SEVERE, "File processing failed for " + dataProvider.getFileInfo(), t);
			// if needed convert the checked exception into an unchecked one
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			throw new IxdaRoRuntimeException("File processing failed for " + dataProvider.getFileInfo(), t);
		}
	}
	
	/**
	 * Creates a newly allocated {@link FileTask}
	 * @param parserContext this context
	 * @param dataProvider the data provider
	 * @param reportEnabled whether report must be generated
	 * @return a new {@link FileTask}
	 */
	protected FileTask<I> createFileTask(ParserContext<I> parserContext, ICsvDataProvider<I> dataProvider, boolean reportEnabled) {
		return new FileTask<I>(parserContext, dataProvider, reportEnabled);
	}
	
	/**
	 * Called to process a channel holder
	 * 
	 * @param fileTask the enclosing file task
	 * @param channelInfo metadata about the channel
	 * @param channel the actual channel
	 * @return a channel task allowing to wait for processing completion
	 */
	public <F extends IFileInfo<I>> ChannelTask<I, F> processChannel(FileTask<I> fileTask, F channelInfo, IReadableByteChannelHolder channel) {
		// Channels whose publication subject is the same share one queue, so their messages are
		// published through the same queue.
		PublicationQueue<I> publicationQueue = getPublicationQueue(channelInfo);
		final ChannelTask<I, F> ct = createChannelTask(fileTask, channelInfo, channel, createParser(), publicationQueue);

		// Runs when the channel task completes. It must always decrement channelLatch, which is
		// why everything else sits inside try/finally.
		final ICompletion channelCompletion = () -> {
			try {
				// The channel is unregistered from its file task before blocking on the queue.
				fileTask.unregisterChannelTask();

				// Wait for all messages to be published before sending the completion done by this callback.
				publicationQueue.awaitCompletion();
				
				// The report entry is keyed by the file's full name, so a later channel of the
				// same file overwrites the earlier entry.
				if (reportEnabled) {
					topicReport.getReportByFile().put(fileTask.dataProvider.getFileInfo().getFullName(), fileTask.getReport());
				}

				final IMessage<F, ILineReader> message = ct.getMessage();
				if (message != null) {
					try {
						// A send or onPublished failure is routed to message.onError. An exception
						// thrown from onError is only logged, so the callback still completes.
						getMessageChannel().send(message);
						message.onPublished(publicationQueue.getParsingInfo());
					} catch (final Throwable t) {
						try {
							message.onError(t);
						} catch (final Exception ex) {
							logger.log(Level.WARNING, "Exception while handling error.", ex);
						}
					} finally {
						// In synchronous mode the file task's latch is shut down even when
						// publication failed, so nothing stays blocked on it.
						if (fileTask.context.parentSource.getConfiguration().getSynchronousMode()) {
							fileTask.latch.shutdown();
						}
					}
				}
			} finally {
				this.channelLatch.decrement();
			}
		};

		// The latch is incremented before the task starts, so a fast completion cannot decrement
		// it below the count and wake awaitCompletion early.
		this.channelLatch.increment();
		ct.start(channelCompletion);

		// In synchronous mode, wait for the publication of this channel before returning.
		if (parentSource.getConfiguration().getSynchronousMode()) {
			// Blocks the caller until this channel's queue has drained. This is why
			// awaitCompletion() skips the queues in synchronous mode.
			publicationQueue.awaitCompletion();
		}

		return ct;
	}

	/**
	 * Creates a parser for channels tasks
	 * @return a newly created parser
	 */
	public Parser createParser() {
		return new Parser();
	}

	/**
	 * Creates a new {@link ChannelTask} instance.
	 * Meant for overriding.
	 * 
	 * @param fileTask the enclosing file task
	 * @param channelInfo meta information about the channel
	 * @param channel the actual channel
	 * @param parser the parser for the channel
	 * @param publicationQueue the publication queue of the channel
	 * @return a freshly allocated channel task
	 */
	protected <F extends IFileInfo<I>> ChannelTask<I, F> createChannelTask(FileTask<I> fileTask,
			F channelInfo,
			IReadableByteChannelHolder channel,
			Parser parser,
			PublicationQueue<I> publicationQueue) {
		return new ChannelTask<>(fileTask, channelInfo, channel, parser, publicationQueue, threadPool);
	}

	/**
	 * Parse the provided stream directly.
	 * 
	 * The method waits for the parsing completion before returning.
	 * 
	 * @param fileTask the enclosing {@link FileTask}
	 * @param channelInfo metadata about the channel
	 * @param stream the stream to be parsed
	 */
	public <F extends IFileInfo<I>> void processStream(FileTask<I> fileTask, F channelInfo, InputStream stream) {
		// The stream is wrapped as an already-open channel, so the holder does not open it again.
		final IReadableByteChannelHolder channelHolder = new AlreadyOpenedChannelHolder(Channels.newChannel(stream));
		final ChannelTask<I, F> ct = processChannel(fileTask, channelInfo, channelHolder);
		// Unlike processChannel, this method always blocks until the channel task finishes,
		// whatever the synchronous setting.
		ct.awaitCompletion();
	}

	/**
	 * Called concurrently by channel tasks, so the totals use atomic adds. The totals are
	 * cumulative and never reset.
	 */
	public void notifyParsingStopped(IFileInfo<I> fileInfo, IParsingInfo parsingInfo) {
		totalBytes.getAndAdd(parsingInfo.getByteCount());
		totalLines.getAndAdd(parsingInfo.getLineCount());
		totalPublished.getAndAdd(parsingInfo.getPublishedObjectCount());
	}

	/**
	 * Shutdown this context by shutting down its channel latch.
	 */
	public void shutdown() {
		this.channelLatch.shutdown();
	}

	/**
	 * Blocks awaiting the completion of all channels, and of the publication queues
	 * when not in synchronous mode.
	 */
	public void awaitCompletion() {
		if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, Thread.currentThread() + " awaiting parser context latch: " + channelLatch);
		}

		// Queues are awaited only after every channel completion has run, because the completions
		// are what feed the queues.
		this.channelLatch.awaitCompletion();

		if (!parentSource.getConfiguration().getSynchronousMode()) {
			for (PublicationQueue<I> queue : this.publicationQueues.values()) {
				queue.awaitCompletion();
			}
		}
	}

	/**
	 * Gets the corresponding publication queue, creating it if needed.
	 * @param fileInfo the file info
	 * @return the corresponding publication queue
	 */
	protected <F extends IFileInfo<I>> PublicationQueue<I> getPublicationQueue(F fileInfo) {
		final String subject = getPublicationSubject(fileInfo);

		// The get before putIfAbsent avoids building a queue on the common path. If two threads
		// race, putIfAbsent keeps the first queue and the loser's queue is discarded.
		PublicationQueue<I> queue = publicationQueues.get(subject);

		if (queue == null) {
			queue = new PublicationQueue<>(this, fileInfo, subject);

			final PublicationQueue<I> currentQueue = publicationQueues.putIfAbsent(subject, queue);
			if (currentQueue != null) {
				queue = currentQueue;
			}
		}

		return queue;
	}
	
	/**
	 * Returns the subject to publish from the file info
	 * @param fileInfo the file info
	 * @return the subject to publish
	 */
	public String getPublicationSubject(IFileInfo<I> fileInfo) {
		// The default subject is the full file name, so each file gets its own queue. Overriding
		// this can group several files onto one queue.
		return fileInfo.getFullName();
	}

	public long getTotalBytes() {
		return totalBytes.get();
	}

	public long getTotalLines() {
		return totalLines.get();
	}

	public long getTotalPublished() {
		return totalPublished.get();
	}

	public ICSVSource<I> getCSVSource() {
		return parentSource;
	}

	public IMessageChannel<IFileInfo<I>, ILineReader> getMessageChannel() {
		return messageChannel;
	}

	// -------------------------------------------------------------------------
	//   Implementation of ICSVParserConfiguration
	// -------------------------------------------------------------------------
	@Override
	public Charset getCharset() {
		return cfg.getCharset();
	}

	/**
	 * Returns the end of line manager
	 * @return the end of line manager
	 */
	public EndOfLineManagement getEndOfLineManagement() {
		return eol;
	}

	/**
	 * Gets the column separator.
	 */
	@Override
	public char getSeparator() {
		return cfg.getSeparator();
	}

	@Override
	public Map<Integer, String> getColumns() {
		return cfg.getColumns();
	}

	@Override
	public int getColumnCount() {
		return cfg.getColumnCount();
	}

	/**
	 * Gets the number of lines to be skipped before starting to parse the file content.
	 */
	@Override
	public int getNumberSkippedLines() {
		return cfg.getNumberSkippedLines();
	}

	/**
	 * If <code>true</code>, overflowing lines (lines that contain more columns than expected)
	 * are accepted and parsed (the end overflow is ignored).
	 */
	@Override
	public boolean getAcceptOverflowingLines() {
		return cfg.getAcceptOverflowingLines();
	}

	/**
	 * If <code>true</code>, incomplete lines (that contain less columns than expected)
	 * are accepted and parsed (a default empty value is used as final value).
	 */
	@Override
	public boolean getAcceptIncompleteLines() {
		return cfg.getAcceptIncompleteLines();
	}

	/**
	 * Returns whether the parser is configured to process quotes.
	 * @return whether the parser is configured to process quotes
	 * @see com.selsaren.msg.csv.ICSVParserConfiguration#getProcessQuotes()
	 */
	@Override
	public boolean getProcessQuotes() {
		return cfg.getProcessQuotes();
	}

	@Override
	public void setSeparator(char separator) {
		cfg.setSeparator(separator);
	}

	@Override
	public void setColumnCount(int columns) {
		cfg.setColumnCount(columns);
	}

	@Override
	public void setAcceptOverflowingLines(boolean overflowing) {
		cfg.setAcceptOverflowingLines(overflowing);
	}

	@Override
	public void setAcceptIncompleteLines(boolean accept) {
		cfg.setAcceptIncompleteLines(accept);
	}

	@Override
	public void setNumberSkippedLines(int startLineIdx) {
		cfg.setNumberSkippedLines(startLineIdx);
	}

	@Override
	public void setCharset(Charset charset) {
		cfg.setCharset(charset);
	}

	@Override
	public void setProcessQuotes(boolean quotesBehavior) {
		cfg.setProcessQuotes(quotesBehavior);
	}

	@Override
	public ICsvParserConfigPolicy getParserPolicy() {
		return cfg.getParserPolicy();
	}
	
	@Override
	public void setParserPolicy(ICsvParserConfigPolicy policy) {
		this.cfg.setParserPolicy(policy);
	}
	
	public ICsvTopicParsingReport getTopicReport() {
		return topicReport;
	}
}
