package com.selsaren.msg.csv.impl;

import com.selsaren.msg.csv.ICSVSourceConfiguration;
import com.selsaren.platform.IPlatform;
import com.quartetfs.fwk.ordering.IComparator;

/**
 * Simple implementation of {@link ICSVSourceConfiguration} bean interface
 */
public class CSVSourceConfiguration<I> implements ICSVSourceConfiguration<I> {

	/**
	 * The number of threads in the source's executor
	 */
	protected int parserThreads;

	/**
	 * The size of the internal (per thread) buffer
	 */
	protected int bufferSize;

	/**
	 * The mode of execution, asynchronous (false, default) or synchronous (true)
	 */
	protected boolean synchronousMode;

	/**
	 * Comparator used to sort multiple files pertaining to the same aggregated table,
	 * based on their file identifiers.
	 */
	protected IComparator<I> fileComparator;

	/**
	 * The getters return the values exactly as they were built; no range is checked here.
	 */
	@Override
	public int getParserThreads() {
		return parserThreads;
	}

	@Override
	public int getBufferSize() {
		return bufferSize;
	}

	@Override
	public boolean getSynchronousMode() {
		return synchronousMode;
	}

	@Override
	public IComparator<I> getFileComparator() {
		return fileComparator;
	}

	@Override
	public String toString() {
		// The comparator is not printed.
		return "CSVSourceConfiguration{parserThreads=" + parserThreads +
			"; bufferSize=" + bufferSize +
			"; synchronousMode=" + synchronousMode + "}";
	}

	/**
	 * Constructor used by the builder.
	 *
	 * @param parserThreads   the number of parsing threads.
	 * @param bufferSize      size of each parsing buffer.
	 * @param synchronousMode synchronous mode.
	 * @param fileComparator  comparator used to sort files.
	 */
	public CSVSourceConfiguration(int parserThreads, int bufferSize, boolean synchronousMode,
			IComparator<I> fileComparator) {
		this.parserThreads = parserThreads;
		this.bufferSize = bufferSize;
		this.synchronousMode = synchronousMode;
		this.fileComparator = fileComparator;
	}

	/**
	 * Builder class for {@link CSVSourceConfiguration}. Default values can be set here.
	 */
	public static class CSVSourceConfigurationBuilder<I> {
		/**
		 * Null by default, meaning no file comparator is set.
		 */
		private IComparator<I> fileComparator = null;
		/**
		 * Asynchronous mode, files are imported in parallel by the thread pool
		 */
		private boolean synchronousMode = false;

		/**
		 * Default buffer size is 64kb
		 */
		private int bufferSize = 64;

		/**
		 * Default value is half of the number of available processors, at least 2
		 * and at most 8.
		 */
		private int parserThreads = Math.max(2, Math.min(IPlatform.CURRENT_PLATFORM.getProcessorCount() / 2, 8));

		public CSVSourceConfigurationBuilder<I> fileComparator(IComparator<I> fileComparator) {
			this.fileComparator = fileComparator;
			return this;
		}

		/**
		 * The value is not validated, so a zero or negative count is passed through to the thread
		 * pool.
		 */
		public CSVSourceConfigurationBuilder<I> parserThreads(int parserThreads) {
			this.parserThreads = parserThreads;
			return this;
		}

		/**
		 * The value is in kilobytes; CSVSource multiplies it by 1024.
		 */
		public CSVSourceConfigurationBuilder<I> bufferSize(int bufferSize) {
			this.bufferSize = bufferSize;
			return this;
		}

		public CSVSourceConfigurationBuilder<I> synchronousMode(boolean synchronousMode) {
			this.synchronousMode = synchronousMode;
			return this;
		}

		public CSVSourceConfiguration<I> build() {
			return new CSVSourceConfiguration<I>(
				this.parserThreads,
				this.bufferSize,
				this.synchronousMode,
				this.fileComparator
			);
		}
	}
}
