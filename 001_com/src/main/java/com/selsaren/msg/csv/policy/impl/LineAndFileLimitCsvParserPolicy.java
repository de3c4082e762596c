package com.selsaren.msg.csv.policy.impl;

import com.selsaren.msg.csv.ICsvDataProvider;
import com.selsaren.msg.csv.policy.ICsvParserConfigPolicy;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Implementation of a {@link ICsvParserConfigPolicy} that uses line count and file count limiters.
 * 
 * The limiters goes from their defined limit to 0 : when a parser requests the number of line it should read,
 * it must return the current number of line to read and share it thread safely using atomic objects access.
 * 
 * For the read step, this class also implement a basic reading step : 
 * a value N as initial step means that the {@link CsvParser} should read 1 line every N lines (line 0 N 2N...),
 * this policy handle the edge case (odd offset, odd skip) in order to be coherent.
 * 
 */
 public class LineAndFileLimitCsvParserPolicy implements ICsvParserConfigPolicy {

 	/** If the lines count is limited by the policy */
 	protected final boolean isLineLimited;

 	/** Read step: 1 line is read every {@code step} lines */
 	protected final int step;

 	/** read line limit */
 	protected final AtomicLong currentLineLimit;

 	/** read file limit (negative value means no file limit) */
 	protected final AtomicLong fileLimit;

 	/** If the files count is limited by the policy */
 	protected final boolean isFileLimited;

 	public LineAndFileLimitCsvParserPolicy(long lineLimit, int step) {
 		this(lineLimit, step, -1);
 	}

 	/**
 	 * Instantiate a policy with line and file limiters.
 	 * 
 	 * Negative values are unlimited.
 	 * 
 	 * @param lineLimit The number of lines the parsers should read. A negative <code>lineLimit</code>
 	 *                  means no limit.
 	 * @param step      The skip step : a parser reads 1 line every {@code step} lines. The parser starts
 	 *                  reading at line 0 with an increment of <code>step</code>. (e.g. <code>step</code> = 3:
 	 *                  read lines are {0, 3, 6, ...}).
 	 * @param fileLimit The number of files the parsers should read. A negative <code>fileLimit</code>
 	 *                  means no limit.
 	 */
 	public LineAndFileLimitCsvParserPolicy(long lineLimit, int step, long fileLimit) {
 		// A step below 1 would make getReadCount divide by zero and getFirst take a modulo by
 		// zero.
 		if (step < 1) {
 			throw new IllegalArgumentException("Step argument must be a positive integer.");
 		}

 		this.isLineLimited = lineLimit >= 0;
 		this.step = step;
 		this.currentLineLimit = new AtomicLong(lineLimit);

 		this.isFileLimited = fileLimit >= 0;
 		this.fileLimit = new AtomicLong(fileLimit);
 	}

 	/**
 	 * {@inheritDoc}
 	 * 
 	 * Update the line limit according to the number of line available
 	 */
 	@Override
	public CsvParserReadingInfo getInfo(int lineCount, long char0, int char0line) {

 		final int first = getFirst(char0, char0line);

 		// lines are read by incrementing the indexes with the given step
 		final int limit = getLimit(lineCount, first);

 		final var info = new CsvParserReadingInfo(first, limit, this.step);

 		return info;
 	}

 	/**
 	 * {@inheritDoc}
 	 * 
 	 * The amount of files that can be read is fixed and depend on the file policy limits
 	 */
 	@Override
	public boolean canReadFile(final ICsvDataProvider<?> tFileReadable) {
 		if (this.isLineLimited) {
 			if (this.currentLineLimit.get() <= 0) {
 				return false;
 			}
 		}
 		if (!this.isFileLimited) {
 			return true;
 		}

 		// Each call consumes one slot even when refused, so the counter keeps dropping below zero
 		// after the limit is reached.
 		final long filesRead = this.fileLimit.getAndDecrement();
 		return filesRead > 0;
 	}

 	/**
 	 * Find the limit value  
 	 * @param lineCount number of available lines
 	 * @param firstRead first line that will be read
 	 * @return the limit
 	 */
 	protected int getLimit(final int lineCount, final int firstRead) {
 		if (!this.isLineLimited) {
 			return lineCount;
 		}

 		// Compare-and-set loop: concurrent parsers each claim their share of the remaining line
 		// budget without over-consuming it.
 		while (!isInterrupted()) {
 			final long current = this.currentLineLimit.get();

 			// Find the limit of the lines to read
 			final long limitMax = firstRead + (this.step * current);
 			final int limit = (int) ((lineCount < limitMax) ? lineCount : limitMax);

 			final int read = getReadCount(firstRead, limit);

 			if (this.currentLineLimit.compareAndSet(current, current - read)) {
 				return limit;
 			}
 		}
 		// Zero is returned when the budget was exhausted before this parser could claim any lines.
 		return 0;
 	}

 	/**
 	 * Find the first line to read given the step.
 	 */
 	protected int getFirst(final long char0, final int skipped) {
 		// if char0 == 0, the parser is at its first read step and must use the skipped line
 		if (char0 == 0) {
 			return skipped;
 		}
 		// For a later chunk, finds how far into the step period its first character line falls so
 		// the global step stays aligned; step 3, char0 7, skipped 1 gives 0, so start at 0.
 		final long positionInPeriod = (char0 - skipped) % this.step;
 		return (int) (this.step - positionInPeriod) % this.step;
 	}

 	/**
 	 * Find the number of line the current {@link #step} will read between the first line to read
 	 * and the last line to read (limit).
 	 */
 	protected int getReadCount(final int first, final int limit) {
 		final int interval = Math.max(0, limit - first);
 		// Ceiling division: interval 10, step 3 gives 3 plus 1 for lines first, +3, +6, +9.
 		return (interval / step) + ((interval % step) == 0 ? 0 : 1);
 	}

 	/** 
 	 * {@inheritDoc}
 	 * 
 	 * If a line limit is declared, the parser is interrupted when this limit is 0.
 	 * If no line limit is declared, the parser is never interrupted
 	 **/
 	@Override
 	public boolean isInterrupted() {
 		if (!this.isLineLimited) {
 			return false;
 		}
 		return this.currentLineLimit.get() <= 0;
 	}
 }
