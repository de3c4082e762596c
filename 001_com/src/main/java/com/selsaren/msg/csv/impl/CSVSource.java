package com.selsaren.msg.csv.impl;

import com.ixdaro.annotations.InternalApi;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.msg.csv.reporting.ICsvTopicParsingReport;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.ixdaro.tracing.impl.Tracing;
import com.selsaren.msg.IListenerKey;
import com.selsaren.msg.IMessageChannel;
import com.selsaren.msg.csv.ICSVParserConfiguration;
import com.selsaren.msg.csv.ICSVSource;
import com.selsaren.msg.csv.ICSVSourceConfiguration;
import com.selsaren.msg.csv.ICSVTopic;
import com.selsaren.msg.csv.ICsvDataProvider;
import com.selsaren.msg.csv.IFileEvent;
import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.msg.csv.IFileListener;
import com.selsaren.msg.csv.ILineReader;
import com.selsaren.msg.csv.IParsingWorkload;
import com.selsaren.msg.csv.IParsingWorkloadExecution;
import com.selsaren.msg.impl.CompositeMessageChannel;
import com.selsaren.util.impl.QfsConcurrency;
import com.quartetfs.fwk.util.MessageUtil;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CSV source implementation.
 * <p>
 * This class leverages a thread pool to parse the incoming CSV files.
 * <p>
 * The size of the thread pool is taken from the source configuration.
 */
@InternalApi(since = "6.0.10")
public class CSVSource<I> implements ICSVSource<I> {

	/** Class logger */
	private static final Logger LOGGER = Logger.getLogger(CSVSource.class.getName());

	/** Default name of the CSVSource */
	protected static final String DEFAULT_NAME = "CSVSource";

	/** Bean configuration of this {@link ICSVSource} */
	protected ICSVSourceConfiguration<I> configuration;

	/** The topics of this source, by name */
	protected final Map<String, ICSVTopic<I>> topics;

	/**
	 * Holds one fair lock per topic name. It is filled only when addTopic sees a new name, so
	 * replacing a topic keeps its existing lock.
	 */
	protected final Map<String, Lock> topicLocks;

	/** Thread pool used for parsing */
	protected ParserThreadPool threadPool;

	/** CSVSource name, used for logging mostly */
	protected final String name;

	/** Number of workloads processed so far, used as process id */
	protected final AtomicLong processCount = new AtomicLong(0L);

	/**
	 * Destroy callback executed at its closing
	 */
	protected final Runnable closeCallback;

	/**
	 * Whether data pertaining to the parsing reports should be gathered
	 */
	protected final boolean reportEnabled;

	/**
	 * Creates a CSVSource with the default name
	 */
	public CSVSource() {
		this(DEFAULT_NAME);
	}

	/**
	 * Creates a CSVSource with the given name
	 *
	 * @param name name of the source
	 */
	public CSVSource(String name) {
		this(name, null);
	}

	/**
	 * Creates a CSVSource with the given close callback
	 *
	 * @param closeCallback the callback run when the source is closed
	 */
	public CSVSource(Runnable closeCallback) {
		this(DEFAULT_NAME, closeCallback);
	}

	/**
	 * Creates a CSVSource with the given name and close callback.
	 * <p>
	 * The thread pool is only created when first needed.
	 *
	 * @param name     name of the source
	 * @param closeCallback the callback run when the source is closed
	 */
	public CSVSource(String name, Runnable closeCallback) {
		this.name = name;

		this.topics = new LinkedHashMap<>();
		this.topicLocks = new HashMap<>();

		this.closeCallback = closeCallback;

		// Read once per source; changes to the property after construction do not affect this
		// source.
		this.reportEnabled = PropertyRegistry.getBoolean(IxdaRoProperty.PARSING_REPORT_ENABLED, false);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ICSVSourceConfiguration<I> getConfiguration() {
		return configuration;
	}

	/**
	 * Creates the thread pool, according to the source configuration
	 *
	 * @return the thread pool created
	 */
	protected ParserThreadPool createThreadPool() {
		// The configured buffer size is in kilobytes, so the default of 64 gives 1024 * 64 = 65536
		// per buffer. The pool name includes the source name so that worker threads can be told
		// apart.
		return new ParserThreadPool(
			"csv-worker-" + name,
			configuration.getParserThreads(),
			1024 * configuration.getBufferSize()
		);
	}

	@Override
	public void configure(ICSVSourceConfiguration<I> configuration) {
		// A null configuration is replaced by the builder defaults, so configuration is never null
		// after this call.
		this.configuration = Objects.requireNonNullElseGet(
			configuration,
			() -> new CSVSourceConfiguration.CSVSourceConfigurationBuilder<I>().build()
		);
	}

	@Override
	public void close() throws Exception {
		// Close all topics
		for (ICSVTopic<I> topic : topics.values()) {
			// Topics are closed before the pool is stopped.
			topic.close();
		}

		if (threadPool != null) {
			// Waits up to one minute for running parse tasks. Setting the field to null afterwards
			// lets a later fetch or listen create a fresh pool.
			QfsConcurrency.stopExecutor(threadPool, 1L, TimeUnit.MINUTES);
			threadPool = null;
		}

		if (closeCallback != null) {
			// Runs last, after the topics and the pool have been shut down.
			closeCallback.run();
		}
	}

	protected Map<String, List<IMessageChannel<IFileInfo<I>, ILineReader>>> mapChannels(Collection<? extends IMessageChannel<IFileInfo<I>, ILineReader>> channels) {

		// The LinkedHashMap keeps topics in the order they first appear in the channels, and
		// computeIfAbsent groups every channel of the same topic into one bucket.
		final Map<String, List<IMessageChannel<IFileInfo<I>, ILineReader>>> map = new LinkedHashMap<>();

		for (final IMessageChannel<IFileInfo<I>, ILineReader> messageChannel : channels) {

			final String topicName = messageChannel.getTopic();
			final List<IMessageChannel<IFileInfo<I>, ILineReader>> bucket = map.computeIfAbsent(topicName, k -> new ArrayList<>());
			bucket.add(messageChannel);
		}

		return map;
	}

	@Override
	public Map<String, ICsvTopicParsingReport> fetch(Collection<? extends IMessageChannel<IFileInfo<I>, ILineReader>> channels) {
		// This must come first, because newWorkload throws if no pool exists.
		createThreadPoolIfNotExists();

		IParsingWorkload<I> parsingWorkload = newWorkload();
		Map<String, List<IMessageChannel<IFileInfo<I>, ILineReader>>> mappedChannels = mapChannels(channels);

		for (final List<IMessageChannel<IFileInfo<I>, ILineReader>> bucket : mappedChannels.values()) {

			final IMessageChannel<IFileInfo<I>, ILineReader> messageChannel;
			// Several channels on one topic are merged into a composite, so each topic is polled
			// once per fetch. A bucket is never empty, because mapChannels only creates a bucket
			// when it adds a channel to it.
			if (bucket.size() == 1) {
				messageChannel = bucket.get(0);
			} else if (bucket.size() > 1) {
				messageChannel = new CompositeMessageChannel<>(bucket);
			} else {
				throw new IllegalStateException("Unexpected channel bucket: " + bucket);
			}

			addWorkloadFromChannel(parsingWorkload, messageChannel);
		}

		// The whole workload runs synchronously in the calling thread, while holding the locks of
		// every topic it touches.
		final Map<String, ICsvTopicParsingReport> csvReports = process(parsingWorkload);

		// The reports are returned in a new HashMap, detached from the map the execution returned;
		// a null result stays null.
		return csvReports == null ? null : new HashMap<>(csvReports);
	}

	private void addWorkloadFromChannel(IParsingWorkload<I> parsingWorkload, IMessageChannel<IFileInfo<I>, ILineReader> messageChannel) {
		// Topics are resolved by name when the fetch runs, not when the channel was created.
		ICSVTopic<I> topic = topics.get(messageChannel.getTopic());
		if (topic == null) {
			throw new IllegalArgumentException(
				"Fetching unknown topic from " + this + ": " + messageChannel.getTopic() + " Topics are " + topics.keySet()
			);
		}

		addWorkloadByPollingTopic(parsingWorkload, messageChannel, topic);
	}

	/**
	 * Polls the topic and adds its created and modified files to the workload
	 *
	 * @param parsingWorkload the workload to fill
	 * @param messageChannel the channel the files are published to
	 * @param topic the topic to poll
	 */
	protected void addWorkloadByPollingTopic(IParsingWorkload<I> parsingWorkload,
		IMessageChannel<IFileInfo<I>, ILineReader> messageChannel,
		ICSVTopic<I> topic) {

		// Deleted files in the event are ignored; only created files, then modified files, are
		// queued for parsing.
		IFileEvent<I> event = topic.poll();

		if (event != null) {
			List<ICsvDataProvider<I>> processList = new ArrayList<>();

			if (null != event.created()) {
				processList.addAll(event.created());
			}

			if (null != event.modified()) {
				processList.addAll(event.modified());
			}

			// A topic with nothing new adds no entry, so its lock is not taken.
			if (!processList.isEmpty()) {
				parsingWorkload.addWorkLoad(messageChannel, processList);
			}
		}
	}

	/**
	 * Check thread pool is started.
	 * <p>
	 * Must be called at the beginning of all fetch operations ({@link #fetch},
	 * {@link #listen}).
	 */
	public synchronized void createThreadPoolIfNotExists() {
		if (threadPool != null) {
			return;
		}

		// Configures with defaults on first use when configure was never called.
		if (configuration == null) {
			// Call configure to set up bean configuration with default values
			configure(null);
		}

		threadPool = createThreadPool();
	}

	@Override
	public IListenerKey listen(IMessageChannel<IFileInfo<I>, ILineReader> channel) {
		return listen(channel, new FileListener<I>(this, channel));
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This method is the mechanism that will trigger the parsing in the
	 * {@link FileListener} given as the listener parameter
	 *
	 * @param channel  the channel
	 * @param listener a listener will react on data pushed on the channel, when it is inside a pull operation
	 * @return A valid listener key in order to unregister the listener
	 */
	public IListenerKey listen(IMessageChannel<IFileInfo<I>, ILineReader> channel, IFileListener<I> listener) {
		// Creates the pool when the listener is registered, since events handled later call
		// newWorkload.
		createThreadPoolIfNotExists();

		ICSVTopic<I> topic = topics.get(channel.getTopic());
		if (topic == null) {
			// Unlike the fetch error, this message does not list the known topics.
			throw new IllegalArgumentException("Fetching unknown topic from " + this + ": " + channel.getTopic());
		}

		// The returned key comes from the topic and is used to unregister this listener.
		return topic.listen(listener);
	}

	/**
	 * Default listener used by {@link #listen(IMessageChannel)}.
	 */
	public static class FileListener<I> implements IFileListener<I> {

		/** The containing source */
		protected final CSVSource<I> source;

		/** The channel */
		protected final IMessageChannel<IFileInfo<I>, ILineReader> channel;

		/**
		 * Constructor
		 *
		 * @param source  the source
		 * @param channel the channel
		 */
		public FileListener(CSVSource<I> source, IMessageChannel<IFileInfo<I>, ILineReader> channel) {
			this.source = source;
			this.channel = channel;
		}

		@Override
		public void onEvent(ICSVTopic<I> topic, IFileEvent<I> event) {
			// - process event only if one or more file was created or changed
			if (event != null) {
				final List<ICsvDataProvider<I>> processList = new ArrayList<>();

				if (null != event.created()) {
					processList.addAll(event.created());
				}

				if (null != event.modified()) {
					processList.addAll(event.modified());
				}

				if (!processList.isEmpty()) {
					final IParsingWorkload<I> parsingWorkload = source.newWorkload();
					parsingWorkload.addWorkLoad(channel, processList);
					// Each event is processed on its own, synchronously in the thread that
					// delivered it, and takes the topic lock just as fetch does.
					processWorkfload(parsingWorkload);
				}
			}
		}

		public void processWorkfload(IParsingWorkload<I> workload) {
			source.process(workload);
		}
	}

	@Override
	public void addTopic(ICSVTopic<I> topic) {
		// Topics are keyed by name, so adding a topic with an existing name replaces the old one
		// in place.
		ICSVTopic<I> previous = topics.put(topic.getName(), topic);

		if (previous == null) {
			// The lock is fair, so waiting workloads acquire it in arrival order.
			topicLocks.put(topic.getName(), new ReentrantLock(true));
		} else {
			LOGGER.info(() -> "In " + this + ", switching from topic " + previous + " to topic " + topic);
		}
	}

	@Override
	public ICSVParserConfiguration createParserConfiguration(List<String> columnNames) {
		return createParserConfiguration(CSVParserConfiguration.toMap(columnNames), 0);
	}

	@Override
	public ICSVParserConfiguration createParserConfiguration(Map<Integer, String> columns) {
		return createParserConfiguration(columns, 0);
	}

	@Override
	public ICSVParserConfiguration createParserConfiguration(List<String> columnNames, int linesToSkip) {
		return createParserConfiguration(CSVParserConfiguration.toMap(columnNames), linesToSkip);
	}

	@Override
	public ICSVParserConfiguration createParserConfiguration(Map<Integer, String> columns, int linesToSkip) {
		// Uses the same defaults as CSVParserConfiguration(int), with the count taken from the map
		// size.
		return new CSVParserConfiguration(Charset.defaultCharset(), ',', columns.size(), true, false, linesToSkip, columns);
	}

	@Override
	public ICSVTopic<I> getTopic(String topic) {
		return topics.get(topic);
	}

	@Override
	public List<String> getTopics() {
		return new ArrayList<String>(topics.keySet());
	}

	/** {@inheritDoc} */
	@Override
	public Map<Integer, String> getColumnsMapping(String topic) {
		// Returns null for an unknown topic, and also when the topic's parser configuration has no
		// columns map.
		if (topics.containsKey(topic)) {
			return topics.get(topic).getParserConfiguration().getColumns();
		}
		return null;
	}

	@Override
	public IParsingWorkload<I> newWorkload() {
		// A workload is only useful with a pool, so this fails fast instead of letting the failure
		// show up later.
		if (threadPool == null) {
			throw new IxdaRoRuntimeException("The thread pool for CSVSource " + getName()
					+ " is null. CSVSource.createThreadPoolIfNotExist() method should have been called before creating a new workload.");
		}
		return new ParsingWorkload<I>();
	}

	/**
	 * Returns the workload executor, which can also be overridden in sub-classes.
	 *
	 * @param workload the workload.
	 *
	 * @return the workload executor
	 */
	public IParsingWorkloadExecution newWorkloadExecution(IParsingWorkload<I> workload) {
		return new ParsingWorkloadExecution<I>(this, workload);
	}

	@Override
	public Map<String, ICsvTopicParsingReport> process(IParsingWorkload<I> workload) {
		// Locks are taken before the span starts and the try block opens, but they are released in
		// its finally, so a failure while parsing cannot leave a topic locked.
		final List<Lock> locks = lockTopics(workload);

		final Span span = Tracing.getTracer().spanBuilder(this.getClass().getSimpleName()).startSpan();

		try (final Scope scope = span.makeCurrent()) {
			final long start = System.nanoTime();

			// Increment process id
			long processId = processCount.getAndIncrement();

			LOGGER.log(Level.INFO, "{0}: Processing workload #{1}: {2}", new Object[] { name, processId, workload });

			final IParsingWorkloadExecution execution = newWorkloadExecution(workload);
			// Shutdown is called after execute, so that awaitCompletion waits only for the tasks
			// already submitted.
			execution.execute();

			// Wait for completion
			execution.shutdown();
			execution.awaitCompletion();

			final Map<String, ICsvTopicParsingReport> reports = execution.collectReports();

			// Log info and statistics
			long totalByteCount = execution.getTotalBytes();
			long totalLineCount = execution.getTotalLines();
			long totalPublishedRecords = execution.getTotalPublished();

			long elapsed = System.nanoTime() - start;
			// Elapsed time is converted to microseconds first, so 2,000,000 bytes in 500,000,000
			// ns gives 1,000,000 * 2,000,000 / 500,000 = 4,000,000 bytes per second. If the run
			// takes under 1000 ns the divisor is 0 and an ArithmeticException is thrown.
			long throughputBytes = 1_000_000L * totalByteCount / (elapsed / 1_000L);
			long throughputLines = 1_000_000L * totalLineCount / (elapsed / 1_000L);
			long throughputRecords = 1_000_000L * totalPublishedRecords / (elapsed / 1_000L);
			LOGGER.log(
				Level.INFO,
				"{0}: Processing of workload #{1} completed in {2}. {3} parsed into {4} lines ({5} records published). Average throughput: {6}/s, {7} lines parsed/s, {8} published records/s.",
				new Object[] {
						name,
						processId,
						MessageUtil.printTime(elapsed),
						MessageUtil.printDataSize(totalByteCount),
						execution.getTotalLines(),
						execution.getTotalPublished(),
						MessageUtil.printDataSize(throughputBytes),
						throughputLines,
						throughputRecords }
			);

			return reports;
		} catch (Exception e) {
			span.recordException(e);
			// The exception is recorded on the span and then thrown again unchanged.
			throw e;
		} finally {
			span.end();
			unlockTopics(locks);
		}
	}

	/**
	 * Factory method for {@link ParserContext}.
	 *
	 * @param cfg the parser configuration.
	 * @param messageChannel the message channel.
	 *
	 * @return a new {@link ParserContext}.
	 */
	protected ParserContext<I> createParserContext(ICSVParserConfiguration cfg, IMessageChannel<IFileInfo<I>, ILineReader> messageChannel) {
		// Each context shares the source's current pool and its report flag.
		return new ParserContext<I>(this, cfg, threadPool, messageChannel, reportEnabled);
	}

	protected List<Lock> getTopicLocks(final IParsingWorkload<I> workload) {
		final List<String> topicNames = new ArrayList<>();
		workload.forEachChannel(new IParsingWorkload.IChannelProcedure<I>() {

			@Override
			public <T extends ICsvDataProvider<I>> boolean process(IMessageChannel<IFileInfo<I>, ILineReader> channel, List<T> files) {
				topicNames.add(channel.getTopic());
				return true;
			}

		});
		// An empty workload takes no lock.
		if (topicNames.isEmpty()) { // Should not occur
			return Collections.emptyList();
		}

		if (topicNames.size() == 1) { // Most common case
			final String topicName = topicNames.get(0);
			return Collections.singletonList(topicLocks.get(topicName));
		}

		// Sort lock names to avoid deadlock
		Collections.sort(topicNames);
		final List<Lock> locks = new ArrayList<>(topicNames.size());
		for (final String topicName : topicNames) {
			locks.add(topicLocks.get(topicName));
		}
		return locks;
	}

	protected List<Lock> lockTopics(IParsingWorkload<I> workload) {
		final List<Lock> locks = getTopicLocks(workload);
		if (locks.isEmpty()) {
			return locks;
		}
		QfsConcurrency.acquireLocks(locks);
		return locks;
	}

	protected void unlockTopics(List<? extends Lock> locks) {
		QfsConcurrency.releaseLocks(locks);
	}

	@Override
	public String toString() {
		return "[" + this.getClass().getName() + name + "]" + configuration;
	}

}
