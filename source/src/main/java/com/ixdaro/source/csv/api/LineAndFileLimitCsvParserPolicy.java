package com.ixdaro.source.csv.api;

import java.util.concurrent.atomic.AtomicLong;

/**
 * {@link ICsvParserConfigPolicy} to interrupt the parsing, based on the number of parsed lines and files.
 * This class is thread safe.
 */
@Deprecated(since = "6.1.1", forRemoval = true)
public final class LineAndFileLimitCsvParserPolicy implements ICsvParserConfigPolicy {

	/** Whether the parser is interrupted according to the number of lines or not. */
	private final boolean isLineLimited;

	/** The distance between two read lines. */
	private final int step;

	/** The remaining lines to parse. */
	private final AtomicLong currentLineLimit;

	/**
	 * The maximum number of files allowed to be parsed.
	 */
	private final AtomicLong fileLimit;

	/** Whether the parser is interrupted according to the number of files or not. */
	private final boolean isFileLimited;

	/**
	 * @param lineLimit
	 *            the maximum number of lines allowed to be parsed. If this number is negative,
	 *            there will be no upper limit to the number of lines that can be parsed
	 * @param step
	 *            the distance between two read lines. Must be a positive integer
	 */
	public LineAndFileLimitCsvParserPolicy(final long lineLimit, final int step) {
		this(lineLimit, step, -1);
	}

	/**
	 * @param lineLimit
	 *            the maximum number of lines allowed to be parsed. If this number is negative,
	 *            there will be no upper limit to the number of lines that can be parsed
	 * @param step
	 *            the distance between two read lines. Must be a positive integer
	 * @param fileLimit
	 *            the maximum number of files allowed to be parsed. If this number is negative,
	 *            there will be no upper limit to the number of files that can be parsed
	 *
	 * @see ICsvParserConfigPolicy
	 */
	public LineAndFileLimitCsvParserPolicy(final long lineLimit, final int step, final long fileLimit) {
		if (step < 1) {
			throw new IllegalArgumentException("Step argument must be a positive integer.");
		}
		this.isLineLimited = lineLimit >= 0 ? true : false;
		this.step = step;
		this.currentLineLimit = new AtomicLong(lineLimit);
		this.isFileLimited = fileLimit >= 0 ? true : false;
		this.fileLimit = new AtomicLong(fileLimit);
	}

	@Override
	public CsvParserReadingInfo getInfo(final int lineCount, final long firstLine, final int skipped) {
		// we compute the actual first line of the file that this specific worker will read
		final int first = getFirst(firstLine, skipped);
		final int limit = this.getLimit(lineCount, first);
		return new CsvParserReadingInfo(first, limit, this.step);
	}

	@Override
	public boolean canReadFile(final ICsvDataProvider<?> file) {
		if (this.isLineLimited && (this.currentLineLimit.get() <= 0)) {
			return false;
		}
		if (!this.isFileLimited) {
			return true;
		}
		return this.fileLimit.getAndDecrement() > 0;
	}

	/**
	 * Returns the read limit for the current file according to the parser's {@link #currentLineLimit}.
	 *
	 * @param lineCount
	 *            the total number of lines in the file
	 * @param firstRead
	 *            the index of the first parsed line
	 * @return the index of the last parsed line
	 */
	private int getLimit(final int lineCount, final int firstRead) {
		if (!this.isLineLimited) {
			return lineCount;
		}

		while (!this.isInterrupted()) {
			final long current = this.currentLineLimit.get();
			final long limitMax = firstRead + this.step * current;
			final int limit = (int) (lineCount < limitMax ? lineCount : limitMax);
			final int read = this.getReadCount(firstRead, limit);
			if (this.currentLineLimit.compareAndSet(current, current - read)) {
				return limit;
			}
		}
		return 0;
	}

	/**
	 * Computes the global index of the first line to parse according to the step property.
	 *
	 * @param firstLine
	 *            the global index of the first line of the file
	 * @param skipped
	 *            the number of lines to skip
	 * @return the global index of the first line to parse
	 */
	private int getFirst(final long firstLine, final int skipped) {
		if (firstLine == 0) {
			return skipped;
		}
		final long positionInPeriod = (firstLine - skipped) % this.step;
		return (int) (this.step - positionInPeriod) % this.step;
	}

	/**
	 * Computes the number of lines to be read, according to the step and the limits of parsed file.
	 *
	 * @param first
	 *            the global index of the first line of the file
	 * @param limit
	 *            the global index of the last line of the file
	 * @return the number of lines to read
	 */
	private int getReadCount(final int first, final int limit) {
		final int interval = Math.max(0, limit - first);
		return (interval / this.step) + (interval % this.step == 0 ? 0 : 1);
	}

	@Override
	public boolean isInterrupted() {
		if (!this.isLineLimited) {
			return false;
		}
		return this.currentLineLimit.get() <= 0;
	}

}
