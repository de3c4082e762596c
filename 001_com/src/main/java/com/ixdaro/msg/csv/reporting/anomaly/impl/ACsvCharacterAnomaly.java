package com.ixdaro.msg.csv.reporting.anomaly.impl;

import com.ixdaro.msg.reporting.ICsvLineParsingAnomaly;

/**
 * A parser anomaly that applies to the input character content.
 *
 */
public abstract class ACsvCharacterAnomaly extends ACsvAnomaly implements ICsvLineParsingAnomaly {

	/**
	 * The index of the character (0-based) the anomaly was reported for, relative to the line
	 * start.
	 */
	protected final int indexInLine;

	/**
	 * Constructor.
	 *
	 * @param line
	 *            The line (0-based) of the erroneous character.
	 * @param indexInLine
	 *            The position (0-based) of the erroneous character, relative to its line's start.
	 */
	protected ACsvCharacterAnomaly(long line, int indexInLine) {
		// The line index is kept in the base class; this subclass only adds the character position
		// within that line.
		super(line);
		this.indexInLine = indexInLine;
	}

	@Override
	public int getIndexInLine() {
		return indexInLine;
	}
}
