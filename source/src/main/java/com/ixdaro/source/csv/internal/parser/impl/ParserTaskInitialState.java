package com.ixdaro.source.csv.internal.parser.impl;

/**
 * Represents the initial state of the next task.
 */
public class ParserTaskInitialState {

	/**
	 * Number of the first line to read for the next task.
	 */
	protected long firstLine;

	/** Initial characters of the next task relative to unclosed double-quotes. */
	protected char[] additionalInitialChars;

	public ParserTaskInitialState(final long firstLine, final char[] additionalInitialChars) {
		this.firstLine = firstLine;
		this.additionalInitialChars = additionalInitialChars;
	}

	/**
	 * @return The line at which the next task should start reading. This number is relative to
	 *         the whole parsed {@link IFileInfo file}, not to the channel corresponding to
	 *         the task.
	 */
	public long getFirstLine() {
		return firstLine;
	}
	public void setFirstLine(long firstLine) {
		this.firstLine=firstLine;
	}

	/**
	 * @return The characters that correspond to an open quoted field at the end of the
	 *         current task.
	 */
	public char[] getAdditionalInitialChars() {
		return additionalInitialChars;
	}

	public void setAdditionalInitialChars(char[] additionalInitialChars) {
		this.additionalInitialChars=additionalInitialChars;
	}


}
