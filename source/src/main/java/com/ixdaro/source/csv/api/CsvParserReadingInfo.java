package com.ixdaro.source.csv.api;

/**
 * Immutable holder. None of the three values is range checked; they are passed on exactly as
 * given.
 */
public final class CsvParserReadingInfo {
	/** The maximum number of lines to read. */
	protected final int readLimit;

	/** The number of lines to read between each commit. */
	protected final int readStep;

	/** The number of lines to skip before reading. */
	protected final int readStart;

	/**
	 * The parameter order is start, limit, step, which differs from the order the fields are
	 * declared in.
	 */
	public CsvParserReadingInfo(int readStart, int readLimit, int readStep) {
		super();
		this.readLimit = readLimit;
		this.readStep = readStep;
		this.readStart = readStart;
	}

	/**
	 * Begin at the {@code readStart}-th line of the file. Stop after {@code readLimit} lines have been
	 * read. Commit the read data every {@code readStep} lines.
	 *
	 * @return The maximum number of lines to read
	 */
	public int getReadLimit() {
		return this.readLimit;
	}

	/**
	 * Begin at the {@code readStart}-th line of the file. Stop after {@code readLimit} lines have been
	 * read. Commit the read data every {@code readStep} lines.
	 *
	 * @return The number of lines to read between each commit
	 */
	public int getReadStep() {
		return this.readStep;
	}

	/**
	 * Begin at the {@code readStart}-th line of the file. Stop after {@code readLimit} lines have been
	 * read. Commit the read data every {@code readStep} lines.
	 *
	 * @return The number of lines to skip before reading
	 */
	public int getReadStart() {
		return this.readStart;
	}
}
