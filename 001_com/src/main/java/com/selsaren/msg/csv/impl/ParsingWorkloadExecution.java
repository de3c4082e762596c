/*
 * Runs a parsing workload against a CSVSource. execute walks the workload's channels, optionally
 * sorts each channel's files with the configured identifier comparator, and creates one
 * ParserContext per channel to process them. Each new context is collected in a list. shutdown,
 * awaitCompletion, the totals and collectReports all iterate that list. Before execute they act on
 * an empty list, so totals are zero and no context is waited on.
 */
package com.selsaren.msg.csv.impl;

import com.ixdaro.msg.csv.reporting.ICsvTopicParsingReport;
import com.selsaren.msg.IMessageChannel;
import com.selsaren.msg.csv.ICSVTopic;
import com.selsaren.msg.csv.ICsvDataProvider;
import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.msg.csv.ILineReader;
import com.selsaren.msg.csv.IParsingWorkload;
import com.selsaren.msg.csv.IParsingWorkloadExecution;
import com.quartetfs.fwk.ordering.IComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link IParsingWorkloadExecution}
 */
public class ParsingWorkloadExecution<I> implements IParsingWorkloadExecution {

	/** Workload that was submitted for execution */
	protected final IParsingWorkload<I> workload;

	/** The source */
	protected CSVSource<I> csvSource;

	/** Submission contexts */
	protected List<ParserContext<I>> contexts;

	/**
	 * Constructor.
	 */
	public ParsingWorkloadExecution(CSVSource<I> csvSource, IParsingWorkload<I> workload) {
		super();
		this.csvSource = csvSource;
		this.workload = workload;

		this.contexts = new ArrayList<>();
	}

	/**
	 * A {@link IComparator} that compares {@link ICsvDataProvider data providers} using the identifiers
	 * of their file info.
	 *
	 * See the file comparator of the source configuration.
	 */
	protected static class FileInfoComparator<I, T extends ICsvDataProvider<I>> implements IComparator<T> {

		private final IComparator<I> fileIdentifierComparator;

		private static final long serialVersionUID = 1L;

		private FileInfoComparator(IComparator<I> fileIdentifierComparator) {
			super();
			this.fileIdentifierComparator = fileIdentifierComparator;
		}

		@Override
		public String getType() {
			return null;
		}

		@Override
		public int compare(T o1, T o2) {
			// Only the identifiers of the two file infos are compared, so providers with equal
			// identifiers are ranked as equal.
			return fileIdentifierComparator.compare(o1.getFileInfo().getIdentifier(), o2.getFileInfo().getIdentifier());

		}
	}

	@Override
		public void execute() {

			// A null comparator from the configuration means files keep the order the workload
			// gave them.
			IComparator<I> fileIdentifierComparator = csvSource.getConfiguration().getFileComparator();
			// The wrapper is built once, outside the channel loop, and shared by every channel.
			final IComparator<ICsvDataProvider<I>> fileInfoComparator = fileIdentifierComparator == null
				? null
						: new FileInfoComparator<I, ICsvDataProvider<I>>(fileIdentifierComparator);

				// process the data sources of each channel

				workload.forEachChannel(new IParsingWorkload.IChannelProcedure<I>() {

					@Override
					public <T extends ICsvDataProvider<I>> boolean process(
							IMessageChannel<IFileInfo<I>, ILineReader> channel,
							List<T> files) {

						// sort the files if requested by the configuration
						if (fileInfoComparator != null) {
							// This sorts the workload's own list in place. An unmodifiable list
							// would throw UnsupportedOperationException here.
							files.sort(fileInfoComparator);
						}


						// The topic is looked up by the channel's topic name. If no topic is
						// registered under it, csvTopic is null and the next line throws
						// NullPointerException.
						final ICSVTopic<I> csvTopic = csvSource.topics.get(channel.getTopic());

						final ParserContext<I> context = csvSource.createParserContext(csvTopic.getParserConfiguration(), channel);
						context.processFiles(files);

						// The context is recorded only after processFiles returns. If that call
						// throws, this channel's context is never shut down or awaited by this
						// object.
						contexts.add(context);

						// Returning true lets forEachChannel continue, so every channel is
						// processed. False would stop the loop.
						return true;
					}
				});

		}

	@Override
	public void shutdown() {
		// ask each parser context to shutdown
		for (ParserContext<I> parserContext : this.contexts) {
			parserContext.shutdown();
		}
	}

	@Override
	public void awaitCompletion() {
		for (ParserContext<I> parserContext : this.contexts) {
			// Contexts are awaited one after another, in the order the channels were processed.
			parserContext.awaitCompletion();
		}
	}

	@Override
	public long getTotalBytes() {
		long totalBytes = 0L;

		for (ParserContext<I> parserContext : this.contexts) {
			// Each total is the plain sum over all contexts, for example 100 bytes and 250 bytes
			// give 350.
			totalBytes += parserContext.getTotalBytes();
		}

		return totalBytes;
	}

	@Override
	public long getTotalLines() {
		long totalLines = 0L;

		for (ParserContext<I> parserContext : this.contexts) {
			totalLines += parserContext.getTotalLines();
		}

		return totalLines;
	}

	@Override
	public long getTotalPublished() {
		long total = 0L;

		for (ParserContext<I> parserContext : this.contexts) {
			total += parserContext.getTotalPublished();
		}

		return total;
	}

	@Override
	public Map<String, ICsvTopicParsingReport> collectReports() {
		if(csvSource.reportEnabled) {
			final Map<String, ICsvTopicParsingReport> reports = new HashMap<>();
			for(ParserContext<I> context : contexts) {
				// Reports are keyed by topic name, so if two channels share a topic, the later
				// context's report replaces the earlier one.
				reports.put(context.messageChannel.getTopic(), context.getTopicReport());
			}
			return reports;
		}
		else {
			// When reporting is disabled, callers get an immutable empty map rather than null.
			return Collections.emptyMap();
		}
	}

	@Override
	public String toString() {
		return "Execution of " + this.workload;	
	}

}
