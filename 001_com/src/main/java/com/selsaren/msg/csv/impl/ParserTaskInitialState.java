package com.selsaren.msg.csv.impl;

/**
 * State initialized from previous parser task, used as input state for the next one.
 */
public class ParserTaskInitialState {

	/**
	 * The line number at which parsing should start
	 */
	protected long firstLine;

	/**
	 * Any characters not to be parsed, but to be prepended to the next chunk's content
	 */
	protected char[] additionalInitialChars;

	/**
	 * Constructor.
	 * 
	 * @param firstLine the line number at which parsing should start
	 * @param additionalInitialChars any characters not to be parsed,
	 * 	but to be prepended to the next chunk's content
	 */
	public ParserTaskInitialState(long firstLine, char[] additionalInitialChars) {
		// The char array is stored as it is; null means there is nothing to prepend, as in the
		// state of a first task.
		super();
		this.firstLine = firstLine;
		this.additionalInitialChars = additionalInitialChars;
	}

	/**
	 * @return The line number at which parsing should start
	 */
	public long getFirstLine() {
		return firstLine;
	}

	/**
	 * The state is mutable, but a ParserTask only reads it once it has been set on the shared
	 * future.
	 */
	public void setFirstLine(long firstLine) {
		this.firstLine = firstLine;
	}

	/**
	 * @return Any characters not to be parsed, but to be prepended to the next chunk's content
	 */
	public char[] getAdditionalInitialChars() {
		return additionalInitialChars;
	}

	public void setAdditionalInitialChars(char[] additionalInitialChars) {
		this.additionalInitialChars = additionalInitialChars;
	}

}
