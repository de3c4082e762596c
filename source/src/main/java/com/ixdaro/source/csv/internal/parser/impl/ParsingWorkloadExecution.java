/*
 * Runs a parsing workload channel by channel and keeps one parser context per channel. execute
 * optionally sorts each channel's files by identifier, builds a context from the channel topic's
 * parser configuration and hands it the files. shutdown, awaitCompletion, the totals and
 * collectReports act only on the contexts stored by execute, so they see no work until execute has
 * run.
 */
package com.ixdaro.source.csv.internal.parser.impl;

import com.ixdaro.source.common.api.IMessageChannel;
import com.ixdaro.source.csv.api.ICsvDataProvider;
import com.ixdaro.source.csv.api.ICsvTopic;
import com.ixdaro.source.csv.api.IFileInfo;
import com.ixdaro.source.csv.api.ILineReader;
import com.ixdaro.source.csv.api.IParsingWorkload;
import com.ixdaro.source.csv.api.report.ICsvTopicParsingReport;
import com.ixdaro.source.csv.internal.impl.CsvSource;
import com.ixdaro.source.csv.internal.parser.IParsingWorkloadExecution;
import com.ixdaro.tech.core.api.ordering.IComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParsingWorkloadExecution<I> implements IParsingWorkloadExecution {

	protected final IParsingWorkload<I> workload;
	protected final CsvSource<I> csvSource;
	protected final List<ParserContext<I>> contexts;

	public ParsingWorkloadExecution(CsvSource<I> csvSource, IParsingWorkload<I> workload) {
		this.contexts = new ArrayList<>();
		this.csvSource = csvSource;
		this.workload = workload;
	}

    /**
     * Orders data providers by their file identifiers by delegating to the configured identifier
     * comparator.
     */
    protected static class FileInfoComparator<I, T extends ICsvDataProvider<I>>
			implements IComparator<T> {

		private final IComparator<I> fileIdentifierComparator;

		private static final long serialVersionUID = 1L;

		private FileInfoComparator(IComparator<I> fileIdentifierComparator) {
			this.fileIdentifierComparator = fileIdentifierComparator;
		}

		public String getType() {
			return null;
		}

		@Override
		public int compare(T o1, T o2) {
			return fileIdentifierComparator.compare(o1.getFileInfo().getIdentifier(),
					o2.getFileInfo().getIdentifier());
		}
	}

	@Override
    public void execute() {
		final IComparator<I> fileIdentifierComparator = this.csvSource.getConfiguration().getFileComparator();
		// When no comparator is configured, files are parsed in the order the workload holds them.
		final IComparator<ICsvDataProvider<I>> fileInfoComparator = fileIdentifierComparator == null
				? null
				: new FileInfoComparator<>(
						fileIdentifierComparator);
		workload.forEachChannel(new IParsingWorkload.IChannelProcedure<I>() {
			@Override
			public <T extends ICsvDataProvider<I>> boolean process(
				IMessageChannel<IFileInfo<I>, ILineReader> channel, List<T> files) {
				if (fileInfoComparator != null) {
					// Sorts the workload's own list in place, so that list must be mutable; the
					// cast lets a comparator typed on ICsvDataProvider sort a list of T.
					files.sort((Comparator<? super T>) fileInfoComparator);
				}
				final ICsvTopic<I> csvTopic = csvSource.getTopic(channel.getTopic());
				final ParserContext<I> context = csvSource.createParserContext(csvTopic.getParserConfiguration(), channel);
				context.processFiles(files);
				// The context is stored only after processFiles returns, so a failure there leaves
				// it out of shutdown and the totals.
				contexts.add(context);
				// Returning true lets forEachChannel go on to every channel.
				return true;
			}
		});
	}

	@Override
	public void shutdown() {
		for (ParserContext<I> context : this.contexts) {
			context.shutdown();
		}
	}

	@Override
	public void awaitCompletion() {
		for (ParserContext<I> context : this.contexts) {
			context.awaitCompletion();
		}
	}

	@Override
	public long getTotalBytes() {
		// Sums over all contexts; with none yet, the result is 0.
		return contexts.stream().mapToLong(ParserContext::getTotalBytes).sum();
	}

	@Override
	public long getTotalLines() {
		return this.contexts.stream().mapToLong(ParserContext::getTotalLines).sum();
	}

	@Override
	public long getTotalPublished() {
		return this.contexts.stream().mapToLong(ParserContext::getTotalPublished).sum();
	}



	@Override
	public Map<String, ICsvTopicParsingReport> collectReports() {
		if (csvSource.getConfiguration().isParsingReportEnabled()) {
			final Map<String, ICsvTopicParsingReport> reports = new HashMap<>();
			for (ParserContext<I> context : contexts) {
				// Keyed by topic name, so two contexts for the same topic leave only the later
				// report.
				reports.put(context.getTopicReport().getTopic(), context.getTopicReport());
			}
			return reports;
		}

		// With reports disabled the result is always empty, whatever was parsed.
		return Collections.emptyMap();
	}

	@Override
	public String toString() {
		return "Execution of " + this.workload;
	}

}
