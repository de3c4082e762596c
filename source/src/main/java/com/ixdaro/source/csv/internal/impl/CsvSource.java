/*
 * A CSV data source that keeps named topics, turns the file events of those topics into parsing
 * workloads and runs them on a shared parser thread pool. Files reach it in two ways. `fetch`
 * polls each topic once for the channels it is given. `listen` registers a `FileListener` that
 * builds a workload for each event. Both paths end in `process`, which locks the involved topics
 * in name order, runs an execution, records metrics, logs throughput and returns per-topic
 * reports. The pool is created lazily and must exist before `newWorkload`. `close` closes the
 * topics, stops the pool and then runs the callback.
 */
package com.ixdaro.source.csv.internal.impl;

import com.ixdaro.source.common.api.IListenerKey;
import com.ixdaro.source.common.api.IMessageChannel;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.common.internal.CompositeMessageChannel;
import com.ixdaro.source.csv.api.CsvParserConfiguration;
import com.ixdaro.source.csv.api.CsvSourceBuilder;
import com.ixdaro.source.csv.api.CsvSourceConfiguration;
import com.ixdaro.source.csv.api.ICsvDataProvider;
import com.ixdaro.source.csv.api.ICsvParserConfiguration;
import com.ixdaro.source.csv.api.ICsvSource;
import com.ixdaro.source.csv.api.ICsvSourceConfiguration;
import com.ixdaro.source.csv.api.ICsvTopic;
import com.ixdaro.source.csv.api.IFileEvent;
import com.ixdaro.source.csv.api.IFileInfo;
import com.ixdaro.source.csv.api.IFileListener;
import com.ixdaro.source.csv.api.ILineReader;
import com.ixdaro.source.csv.api.IParsingWorkload;
import com.ixdaro.source.csv.api.report.ICsvTopicParsingReport;
import com.ixdaro.source.csv.internal.parser.CsvParserConfigurationUtil;
import com.ixdaro.source.csv.internal.parser.IParsingWorkloadExecution;
import com.ixdaro.source.csv.internal.parser.impl.ParserContext;
import com.ixdaro.source.csv.internal.parser.impl.ParserThreadPool;
import com.ixdaro.source.csv.internal.parser.impl.ParsingWorkload;
import com.ixdaro.source.csv.internal.parser.impl.ParsingWorkloadExecution;
import com.ixdaro.source.csv.private_.CsvSourceMetricsUtil;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.observability.Observability;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import jakarta.annotation.Nullable;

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
import java.util.logging.Logger;

import lombok.Getter;

/**
 * Implementation for a {@link ICsvSource}.
 *
 * @param <I> the type of metadata used for identifying incoming files
 */
public class CsvSource<I> implements ICsvSource<I> {

	/**
	 * Old static LOGGER, for backward compatibility.
	 */
	private static final Logger OLD_LOGGER = Logger.getLogger(CsvSource.class.getName());

	/**
	 * Static LOGGER.
	 */
	private static final Logger LOGGER = SourceLoggerConstants.CSV_LOGGER;

	/** The name of the source. */
	@Getter
	private final String name;

	/** The configuration of the source. */
	@Getter
	private ICsvSourceConfiguration<I> configuration;

	/**
	 * Topics keyed by name in insertion order, so `getTopics` lists them in the order they were
	 * first added; adding a topic under an existing name replaces it in place.
	 */
	private final Map<String, ICsvTopic<I>> topics = new LinkedHashMap<>();

	/**
	 * One fair lock per topic name, created only the first time a name is added and kept when that
	 * topic is replaced; `process` holds these so two workloads touching the same topic never run
	 * at the same time.
	 */
	private final Map<String, Lock> topicLocks = new HashMap<>();

	/** The pool for file parsing. */
	protected ParserThreadPool threadPool;

	/** Number of {@link IParsingWorkload} processed by this source. */
	protected final AtomicLong processCount = new AtomicLong(0);

	/** A custom callback run on close. Nullable. */
	private final Runnable closeCallback;

	/**
	 * Leaves the configuration null until `configure` is called; `createThreadPoolIfNotExists`
	 * falls back to the default configuration in that case.
	 */
	public CsvSource(final String name, @Nullable final Runnable closeCallback) {
		this.name = name;
		this.closeCallback = closeCallback;
	}

	/**
	 * Creates a {@link CsvSource} with the provided name and configuration.
	 *
	 * @param name the name of the source
	 * @param configuration the configuration of the source
	 * @param closeCallback a callback run on close
	 */
	public CsvSource(
		final String name,
		final ICsvSourceConfiguration<I> configuration,
		@Nullable final Runnable closeCallback
	) {
		this.name = name;
		this.configuration = configuration;
		this.closeCallback = closeCallback;
	}

	@Override
	public CsvSourceBuilder<I> toBuilder() {
		// The builder only accepts the concrete configuration type, so any other
		// `ICsvSourceConfiguration` implementation cannot be carried over.
		if (configuration instanceof CsvSourceConfiguration) {
			return ICsvSource
				.<I>builder()
				.name(name)
				.configuration((CsvSourceConfiguration<I>) configuration)
				.closeCallback(closeCallback);
		} else {
			throw new IxdaRoRuntimeException("The new builder are compatible only with the concrete "
				+ "implementation CsvSourceConfiguration. It is not compatible with the interface: "
				+ ICsvSourceConfiguration.class.getSimpleName());
		}
	}

	/**
	 * @return the {@link ParserThreadPool} that should be used for parallel processing of workloads.
	 */
	protected ParserThreadPool createThreadPool() {
		// The capacity passed to the pool is 1024 times the configured buffer size, so a buffer
		// size of 64 gives 65,536.
		return new ParserThreadPool(
				"csv-worker-" + name,
				configuration.getParserThreads(),
				1024 * configuration.getBufferSize());
	}

	@Override
	public void configure(final ICsvSourceConfiguration<I> configuration) {
		// A null argument installs a configuration built from an empty builder, so the field is
		// never left null after this call.
		this.configuration = Objects.requireNonNullElseGet(
				configuration,
				() -> CsvSourceConfiguration.<I>builder().build());
	}

	@Override
	public void close() throws Exception {
		// Topics are closed first, then the pool is stopped with a one-minute wait, and the
		// callback runs last.
		for (final ICsvTopic<I> topic : topics.values()) {
			topic.close();
		}

		if (this.threadPool != null) {
			ConcurrencyUtils.stopExecutor(this.threadPool, 1L, TimeUnit.MINUTES);
			// Clearing the reference lets a later `fetch` or `listen` create a fresh pool.
			this.threadPool = null;
		}

		if (closeCallback != null) {
			closeCallback.run();
		}
	}

	/**
	 * Groups channels by topic, keeping first-seen topic order; for example, channels A(t1), B(t2)
	 * and C(t1) give t1 -> [A, C] and t2 -> [B].
	 */
	private Map<String, List<IMessageChannel<IFileInfo<I>, ILineReader>>> mapChannels(
		final Collection<? extends IMessageChannel<IFileInfo<I>, ILineReader>> channels
	) {
		final Map<String, List<IMessageChannel<IFileInfo<I>, ILineReader>>> map =
			new LinkedHashMap<>();

		for (final IMessageChannel<IFileInfo<I>, ILineReader> messageChannel : channels) {
			final String topicName = messageChannel.getTopic();
			final List<IMessageChannel<IFileInfo<I>, ILineReader>> bucket =
				map.computeIfAbsent(topicName, k -> new ArrayList<>());
			bucket.add(messageChannel);
		}

		return map;
	}

	@Override
	public Map<String, ICsvTopicParsingReport> fetch(
			final Collection<? extends IMessageChannel<IFileInfo<I>, ILineReader>> channels) {
		// Must come before `newWorkload`, which throws while the pool is absent.
		createThreadPoolIfNotExists();

		final IParsingWorkload<I> parsingWorkload = newWorkload();

		final Map<String, List<IMessageChannel<IFileInfo<I>, ILineReader>>> mappedChannels =
			mapChannels(channels);

		for (final List<IMessageChannel<IFileInfo<I>, ILineReader>> bucket
			: mappedChannels.values()) {
			final IMessageChannel<IFileInfo<I>, ILineReader> messageChannel;
			// When a topic has several channels, they are wrapped in one
			// `CompositeMessageChannel`, so the topic is polled only once and its files are
			// published through all of them.
			if (bucket.size() == 1) {
				messageChannel = bucket.get(0);
			} else if (bucket.size() <= 1) {
				throw new IllegalStateException("Unexpected channel bucket: " + bucket);
			} else {
				messageChannel = new CompositeMessageChannel<>(bucket);
			}
			addWorkloadFromChannel(parsingWorkload, messageChannel);
		}

		final Map<String, ICsvTopicParsingReport> csvReports = process(parsingWorkload);
		// The reports are copied into a new map, and a null result is passed through as null.
		return csvReports == null ? null : new HashMap<>(csvReports);
	}

	/**
	 * Adds the files created by a channel's associated topic to the workload.
	 *
	 * @param parsingWorkload the workload to construct.
	 * @param messageChannel the {@link IMessageChannel} linked to the topic we want to add files
	 *     from.
	 * @throws IllegalArgumentException If channel.getTopic() is not a know topic.
	 */
	private void addWorkloadFromChannel(
			IParsingWorkload<I> parsingWorkload,
			IMessageChannel<IFileInfo<I>, ILineReader> messageChannel)
			throws IllegalArgumentException {
		final ICsvTopic<I> topic = topics.get(messageChannel.getTopic());

		if (topic == null) {
			throw new IllegalArgumentException(
					"Fetching unknown topic from "
							+ this
							+ ": "
							+ messageChannel.getTopic()
							+ " Topics are "
							+ topics.keySet());
		}

		// Throws when the topic is not registered, so every channel passed to `fetch` must name a
		// topic added with `addTopic`.
		addWorkloadByPollingTopic(parsingWorkload, messageChannel, topic);
	}

	private void addWorkloadByPollingTopic(
		IParsingWorkload<I> parsingWorkload,
		IMessageChannel<IFileInfo<I>, ILineReader> messageChannel,
		ICsvTopic<I> topic
	) {
		// A null event means nothing is pending. Created files are queued before modified ones,
		// and no entry is added when both lists are empty or null, so such a topic is neither
		// parsed nor locked in `process`.
		final IFileEvent<I> event = topic.poll();
		if (event != null) {
			// Convert to list
			final List<ICsvDataProvider<I>> processList = new ArrayList<>();
			if (null != event.created()) {
				processList.addAll(event.created());
			}
			if (null != event.modified()) {
				processList.addAll(event.modified());
			}
			if (!processList.isEmpty()) {
				parsingWorkload.addWorkLoad(messageChannel, processList);
			}
		}
	}

	/** Creates the thread pool if it does not exist yet. */
	public synchronized void createThreadPoolIfNotExists() {
		// The method is synchronized, so concurrent callers create at most one pool.
		if (threadPool != null) {
			// Already exists
			return;
		}

		if (configuration == null) {
			configure(null);
		}

		threadPool = createThreadPool();
	}

	@Override
	public IListenerKey listen(IMessageChannel<IFileInfo<I>, ILineReader> channel) {
		// The default listener turns each event on this channel into its own workload.
		return listen(channel, new FileListener<>(this, channel));
	}

	private IListenerKey listen(
		IMessageChannel<IFileInfo<I>, ILineReader> channel,
		IFileListener<I> listener
	) {
		createThreadPoolIfNotExists();
		// The pool is created before the lookup, so it exists even when the topic is unknown and
		// the call throws.
		final ICsvTopic<I> topic = topics.get(channel.getTopic());

		if (topic == null) {
			throw new IllegalArgumentException(
					"Fetching unknown topic from " + this + ": " + channel.getTopic());
		}
		return topic.listen(listener);
	}

	/**
	 * File listener listening to watchers notifications
	 *
	 * @param <I> the type of metadata used for identifying incoming files
	 */
	public static class FileListener<I> implements IFileListener<I> {
		/**
		 * The source whose `process` runs each workload, and the channel that receives the parsed
		 * data.
		 */
		private final CsvSource<I> source;
		private final IMessageChannel<IFileInfo<I>, ILineReader> channel;

		/**
		 * @param source CSV source
		 * @param channel Message channel onto which the data will be published.
		 */
		public FileListener(
			final CsvSource<I> source,
			final IMessageChannel<IFileInfo<I>, ILineReader> channel
		) {
			this.source = source;
			this.channel = channel;
		}

		/**
		 * Each non-empty event is processed synchronously on the notifying thread through
		 * `process`, which waits for the topic's lock if another workload on that topic is
		 * running.
		 */
		@Override
		public void onEvent(final ICsvTopic<I> topic, final IFileEvent<I> event) {
			if (event == null) {
				return;
			}

			// Convert to list
			final List<ICsvDataProvider<I>> processList = new ArrayList<>();
			if (null != event.created()) {
				processList.addAll(event.created());
			}
			if (null != event.modified()) {
				processList.addAll(event.modified());
			}

			if (!processList.isEmpty()) {
				final IParsingWorkload<I> parsingWorkload = source.newWorkload();
				parsingWorkload.addWorkLoad(this.channel, processList);
				processWorkload(parsingWorkload);
			}
		}

		private void processWorkload(final IParsingWorkload<I> workload) {
			source.process(workload);
		}
	}

	@Override
	public void addTopic(final ICsvTopic<I> topic) {
		// Replacing a topic keeps the existing lock, so workloads already waiting on the old topic
		// still exclude those on the new one.
		final ICsvTopic<I> previous = this.topics.put(topic.getName(), topic);
		if (previous == null) {
			topicLocks.put(topic.getName(), new ReentrantLock(true));
		} else {
			LoggerSwitcher.info(
				OLD_LOGGER,
				LOGGER,
				() -> "In " + this + ", switching from topic " + previous + " to topic " + topic);
		}
	}

	@Override
	public ICsvParserConfiguration createParserConfiguration(List<String> columnNames) {
		// Delegates with zero skipped lines after turning the list into an index-to-name map.
		return this.createParserConfiguration(CsvParserConfigurationUtil.toMap(columnNames), 0);
	}

	@Override
	public ICsvParserConfiguration createParserConfiguration(Map<Integer, String> columns) {
		return this.createParserConfiguration(columns, 0);
	}

	@Override
	public ICsvParserConfiguration createParserConfiguration(List<String> columnNames, int linesToSkip) {
		return this.createParserConfiguration(CsvParserConfigurationUtil.toMap(columnNames), linesToSkip);
	}

	@Override
	public ICsvParserConfiguration createParserConfiguration(
			final Map<Integer, String> columns,
			final int linesToSkip) {
		return CsvParserConfiguration.builder()
				.withColumnNamesMapping(columns)
				.numberSkippedLines(linesToSkip)
				.build();
	}

	@Override
	public ICsvTopic<I> getTopic(String topic) {
		return topics.get(topic);
	}

	@Override
	public List<String> getTopics() {
		return new ArrayList<>(this.topics.keySet());
	}

	@Override
	public Map<Integer, String> getColumnsMapping(String topic) {
		// Returns null for an unknown topic rather than throwing.
		if (topics.containsKey(topic)) {
			return topics.get(topic).getParserConfiguration().getColumns();
		} else {
			return null;
		}
	}

	@Override
	public IParsingWorkload<I> newWorkload() {
		// The guard only checks that the pool exists; the workload itself does not hold the pool.
		if (threadPool == null) {
			throw new IxdaRoRuntimeException(
					"The thread pool for CsvSource "
							+ this.getName()
							+ " is null. "
							+ "CsvSource.createThreadPoolIfNotExist() method should have been called before creating a new workload.");
		}
		return new ParsingWorkload<>();
	}

	public IParsingWorkloadExecution newWorkloadExecution(
		IParsingWorkload<I> workload
	) {
		// Each call to `process` gets a fresh execution bound to this source and its workload.
		return new ParsingWorkloadExecution<>(this, workload);
	}

	@Override
	public Map<String, ICsvTopicParsingReport> process(IParsingWorkload<I> workload) {

		// Locks are taken before the span starts and outside the `try`, and the `finally` block
		// releases them however the processing ends.
		final List<Lock> locks = lockTopics(workload);

		final Span span = Observability.getSpanBuilder("Fetching source")
				.setAttribute("source-type", "CSV")
				.setAttribute("source-list-topics", retrieveTopicNames(workload).toString())
				.startSpan();
		try (Scope scope = span.makeCurrent()) {
			final long start = System.nanoTime();
			// Workloads are numbered 0, 1, 2 and so on over the life of the source; the number
			// only labels the log lines.
			final long processId = processCount.getAndIncrement();

			LoggerSwitcher.info(
					OLD_LOGGER,
					LOGGER,
					() ->
							MessageUtil.formMessage(
									"{0}: Processing workload #{1}: {2}",
									new Object[] {name, processId, workload}));

			final IParsingWorkloadExecution execution = newWorkloadExecution(workload);

			// The order matters: start the work, stop accepting more, wait for all of it, and only
			// then collect the reports, so the totals read below are final.
			execution.execute();
			execution.shutdown();
			execution.awaitCompletion();

			final Map<String, ICsvTopicParsingReport> reports = execution.collectReports();

			// The mode label comes from the configuration's synchronous flag.
			CsvSourceMetricsUtil.recordFetchingTransaction(
					reports,
					topics,
					configuration.getSynchronousMode() ? "synchronous" : "asynchronous");

			final long totalByteCount = execution.getTotalBytes();
			final long totalLineCount = execution.getTotalLines();
			final long totalPublishedRecords = execution.getTotalPublished();
			final long elapsed = System.nanoTime() - start;
			// Elapsed nanoseconds divided by 1000 give microseconds, and multiplying by 1,000,000
			// turns the ratio into a per-second rate. For example, 5,000,000 bytes over
			// 2,000,000,000 ns gives 1,000,000 × 5,000,000 / 2,000,000 = 2,500,000 bytes/s.
			final long throughputBytes = 1_000_000 * totalByteCount / (elapsed / 1000);
			final long throughputLines = 1_000_000 * totalLineCount / (elapsed / 1000);
			final long throughputRecords = 1_000_000 * totalPublishedRecords / (elapsed / 1000);

			LoggerSwitcher.info(
					OLD_LOGGER,
					LOGGER,
					() ->
							MessageUtil.formMessage(
									"{0}: Processing of workload #{1} completed in {2}. {3} parsed into {4} lines ({5} records published). Average throughput: {6}/s, {7} lines parsed/s, {8} published records/s.",
									new Object[] {
										name,
										processId,
										MessageUtil.prettyFormatDuration(elapsed),
										MessageUtil.printDataSize(totalByteCount),
										execution.getTotalLines(),
										execution.getTotalPublished(),
										MessageUtil.printDataSize(throughputBytes),
										throughputLines,
										throughputRecords
									}));

			return reports;
		} catch (final Exception e) {
			// The failure is marked on the span and then rethrown unchanged to the caller.
			span.recordException(e).setStatus(StatusCode.ERROR);
			throw e;
		} finally {
			// The span is ended before the topic locks are released.
			span.end();
			unlockTopics(locks);
		}
	}

	public ParserContext<I> createParserContext(
		ICsvParserConfiguration configuration,
		IMessageChannel<IFileInfo<I>, ILineReader> messageChannel
	) {
		// The context shares this source's current pool, so it should be created only after
		// `createThreadPoolIfNotExists`.
		return new ParserContext<>(this, configuration, threadPool, messageChannel);
	}

	private List<String> retrieveTopicNames(IParsingWorkload<I> workload) {
		final List<String> topicNames = new ArrayList<>();
		// Collects one topic name per channel in the workload's iteration order, returning true
		// for each channel.
		workload.forEachChannel(
				new IParsingWorkload.IChannelProcedure<I>() {
					@Override
					public <T extends ICsvDataProvider<I>> boolean process(
							IMessageChannel<IFileInfo<I>, ILineReader> channel, List<T> files) {
						topicNames.add(channel.getTopic());
						return true;
					}
				});
		return topicNames;
	}

	private List<Lock> getTopicLocks(IParsingWorkload<I> workload) {
		final List<String> topicNames = retrieveTopicNames(workload);
		// With no topics there is nothing to lock, and a single topic needs no sorting.
		if (topicNames.isEmpty()) {
			return Collections.emptyList();
		}
		if (topicNames.size() == 1) {
			return Collections.singletonList(topicLocks.get(topicNames.get(0)));
		}
		// Sorted so that locks are always acquired in the same order
		Collections.sort(topicNames);
		final List<Lock> locks = new ArrayList<>(topicNames.size());
		for (String topicName : topicNames) {
			locks.add(topicLocks.get(topicName));
		}
		return locks;
	}

	private List<Lock> lockTopics(IParsingWorkload<I> workload) {
		final List<Lock> locks = getTopicLocks(workload);
		if (locks.isEmpty()) {
			return locks;
		}
		// An empty list skips this call, so workloads without files lock nothing.
		ConcurrencyUtils.acquireLocks(locks);
		return locks;
	}

	/**
	 * Releases the given locks.
	 *
	 * @param locks the locks to release.
	 */
	private void unlockTopics(List<? extends Lock> locks) {
		// Releases exactly the list that `lockTopics` returned, which may be empty.
		ConcurrencyUtils.releaseLocks(locks);
	}

	@Override
	public String toString() {
		// The class name and the source name are joined with no separator, followed by the
		// configuration's own string form.
		return "[" + getClass().getName() + name + "]" + configuration;
	}

}
