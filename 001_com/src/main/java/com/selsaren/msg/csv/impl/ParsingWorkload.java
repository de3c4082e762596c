package com.selsaren.msg.csv.impl;

import com.selsaren.msg.IMessageChannel;
import com.selsaren.msg.csv.ICsvDataProvider;
import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.msg.csv.ILineReader;
import com.selsaren.msg.csv.IParsingWorkload;

import java.util.ArrayList;
import java.util.List;

/**
 * Workload of a CSV parsing.
 */
public class ParsingWorkload<I> implements IParsingWorkload<I> {

	/**
	 * Group of files associated to a message channel
	 */
	protected static class ChannelWorkload<I> {

		/**
		 * The list is kept as given, so a later sort of it by the execution reorders this
		 * workload's files too.
		 */
		private IMessageChannel<IFileInfo<I>, ILineReader> channel;

		private List<? extends ICsvDataProvider<I>> files;


		/**
		 * Constructor.
		 */
		public ChannelWorkload(IMessageChannel<IFileInfo<I>, ILineReader> channel, List<? extends ICsvDataProvider<I>> processList) {
			this.channel = channel;
			this.files = processList;
		}

	}

	/** Files to process, grouped by channel */
	protected final List<ChannelWorkload<I>> channelWorkloads = new ArrayList<>();

	@Override
	public<T extends ICsvDataProvider<I>> void addWorkLoad(IMessageChannel<IFileInfo<I>, ILineReader> channel, List<T> toProcess) {
		final ChannelWorkload<I> workload = new ChannelWorkload<I>(channel, toProcess);

		this.channelWorkloads.add(workload);
	}

	@Override
	public void forEachChannel(IParsingWorkload.IChannelProcedure<I> procedure) {
		for (ChannelWorkload<I> w : channelWorkloads) {
			// A procedure returning false stops the walk, so the channels after it are not
			// processed.
			if (!procedure.process(w.channel, w.files)) {
				break;
			}
		}
	}

	/**
	 * Returns a comma separated list of the full names of the files in the workload.
	 *
	 * @return the comma separated full names of the files.
	 */
	protected String getFilesFullNames() {
		StringBuilder b = new StringBuilder();
		for(ChannelWorkload<I> w : channelWorkloads) {
			for(ICsvDataProvider<I> s : w.files) {
				b.append(s.getFileInfo().getFullName()); b.append(", ");
			}
		}
		// Cuts off the final ", " separator; when there are no files the result is an empty
		// string.
		if(b.length() > 2) {				
			b.setLength(b.length() - 2);
		}			
		return b.toString();
	}

	@Override
	public String toString() {
		return "Parsing workload for files " + getFilesFullNames();	
	}

}
