package com.selsaren.msg.csv.policy.impl;

/**
 * Internal details of the number of line a {@link CsvParser} will read and the step between two lines.
 * The lines are indexed from 0, that is to say: for a file with 4 lines the first index is 0 for step 1: 
 * the read sequence will be "0, 1, 2, 3".
 */
 public class CsvParserReadingInfo {

 	/** lines limit for the given info */
 	protected final int readLimit;

 	/** lines step (read 1 line every {@link #readStep} lines */
 	protected final int readStep;

 	/** lines index to start reading */
 	protected final int readStart;

 	/**
 	 * Arguments are in start, limit, step order while fields are declared differently; callers
 	 * must not swap them.
 	 */
 	public CsvParserReadingInfo(int readStart, int readLimit, int readStep) {
 		this.readLimit = readLimit;
 		this.readStep = readStep;
 		this.readStart = readStart;
 	}

 	/** @return the line index at which reading stops */
 	public int getReadLimit() {
 		return this.readLimit;
 	}

 	/** @return the step in the read sequence */
 	public int getReadStep() {
 		return this.readStep;
 	}

 	/** @return first line to read */
 	public int getReadStart() {
 		return this.readStart;
 	}
 }
