/*
 * Holds a fixed snapshot of the counters, timings and errors of a CSV parsing run. Every field is
 * final and set once by the constructor, and each getter required by IParsingInfo returns one
 * field unchanged, with no computation.
 */
package com.selsaren.msg.csv.impl;

import com.selsaren.msg.csv.IParsingInfo;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

/**
 * Immutable implementation
 */
public class ParsingInfo implements IParsingInfo {

	/**
	 * Java serialization uses this value to check that a serialized instance matches this class's
	 * layout.
	 */
	private static final long serialVersionUID = -3322196622672192925L;

	/** See {@link #getPublishedObjectCount()} */
	protected final long publishedObjectCount;

	/** See {@link #getNumberSkippedLines()} */
	protected final long nbSkippedLines;

	/** See {@link #getCharacterCount()} */
	protected final long characterCount;

	/** See {@link #getLineCount()} */
	protected final long lineCount;

	/** See {@link #getByteCount()} */
	protected final long byteCount;

	/**
	 * Elapsed time spent reading data
	 */
	protected final Duration elapsedTime;

	/** Initial time */
	protected final Instant initialTime;

	/** See {@link #getAggregatedTime()} */
	protected final long aggregatedTime;

	/** See {@link #getAggregatedReadingTime()} */
	protected final long aggregatedReadingTime;

	/** See {@link #getAggregatedDecodingTime()} */
	protected final long aggregatedDecodingTime;

	/** See {@link #getAggregatedParsingTime()} */
	protected final long aggregatedParsingTime;

	/** See {@link #getAggregatedPublicationTime()} */
	protected final long aggregatedPublicationTime;

	/** See {@link #getExceptions()} */
	protected final List<Throwable> exceptions;

	/**
	 * Constructor.
	 */
	public ParsingInfo(
			long byteCount,
			long characterCount,
			long lineCount,
			long publishedObjectCount,
			long nbSkippedLines,
			Instant initialTime,
			Duration elapsedTime,
			long aggregatedTime,
			long aggregatedReadingTime,
			long aggregatedDecodingTime,
			long aggregatedParsingTime,
			long aggregatedPublicationTime,
			List<Throwable> exceptions) {
		// The parameter order differs from the field declaration order: bytes, characters, lines,
		// published objects, skipped lines, then the initial time before the elapsed time. Callers
		// must pass values by position in that order. Most counters are longs, so swapped
		// arguments would still compile.
		this.byteCount = byteCount;
		this.characterCount = characterCount;
		this.lineCount = lineCount;
		this.publishedObjectCount = publishedObjectCount;
		this.nbSkippedLines = nbSkippedLines;
		this.elapsedTime = elapsedTime;
		this.initialTime = initialTime;

		// The five aggregated times are stored as the raw long values given, with no unit
		// conversion, unlike the elapsed time, which is a Duration.
		this.aggregatedTime = aggregatedTime;
		this.aggregatedReadingTime = aggregatedReadingTime;
		this.aggregatedDecodingTime = aggregatedDecodingTime;
		this.aggregatedParsingTime = aggregatedParsingTime;
		this.aggregatedPublicationTime = aggregatedPublicationTime;

		// The list reference is stored as given and not copied. Later changes the caller makes to
		// that list show through getExceptions.
		this.exceptions = exceptions;
	}

	@Override
	public long getLineCount() {
		return lineCount;
	}

	@Override
	public long getPublishedObjectCount() {
		return publishedObjectCount;
	}

	@Override
	public long getNumberSkippedLines() {
		return nbSkippedLines;
	}

	@Override
	public long getCharacterCount() {
		return characterCount;
	}

	@Override
	public long getByteCount() {
		return byteCount;
	}

	@Override
	public Duration getElapsedTime() {
		return this.elapsedTime;
	}

	@Override
	public long getAggregatedTime() {
		return aggregatedTime;
	}

	@Override
	public long getAggregatedReadingTime() {
		return aggregatedReadingTime;
	}

	@Override
	public long getAggregatedDecodingTime() {
		return aggregatedDecodingTime;
	}

	@Override
	public long getAggregatedParsingTime() {
		return aggregatedParsingTime;
	}

	@Override
	public long getAggregatedPublicationTime() {
		return aggregatedPublicationTime;
	}

	@Override
	public Instant getCreationTime() {
		// The creation time reported here is the initialTime passed to the constructor, not the
		// moment this object was built.
		return this.initialTime;
	}

	@Override
	public List<Throwable> getExceptions() {
		return this.exceptions;
	}

}
