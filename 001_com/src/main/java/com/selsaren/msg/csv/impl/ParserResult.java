package com.selsaren.msg.csv.impl;

import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.msg.csv.IParserResult;

/**
 * Parser result that contains some metadata on the parsing operation.
 *
 * @param <I> the identifier type
 */
public class ParserResult<I> implements IParserResult<I> {

	protected final IFileInfo<I> fileInfo;

	/** The number of bytes read from the channel */
	protected long byteCount;
	/** The number of characters read and decoded from the raw bytes. Can be lower than the byte count for multi-byte encoded characters */
	protected long characterCount;
	/**
	 * The number of line effectively returned by the parsing operation.
	 * Some lines, such as the ones configured to be skipped, do not count.
	 */
	protected int usedLines;
	/**
	 * The number of line detected by the parsing operation.
	 * Some lines, such as the ones configured to be skipped, count.
	 */
	protected int lineCount;
	/*
	 * Whether the end of the channel has been reached
	 */
	protected boolean endOfFile = false;

	/** The time spent reading the input, in nanoseconds. */
	protected long readingTime;
	/** The time spent decoding the input bytes, in nanoseconds */
	protected long decodingTime;
	/** The time spent waiting for more input bytes, in nanoseconds. */
	protected long waitingTime;
	/** The time spent dividing a set of characters into lines, in nanoseconds */
	protected long strippingTime;
	/** The time spent parsing the lines of characters into messages, in nanoseconds */
	protected long parsingTime;
	/** The time spent in publication, in nanoseconds. */
	protected long publishingTime;

	/**
	 * byteCount and the reading, decoding, waiting and stripping times start at zero and are set
	 * later through setters or merge.
	 */
	public ParserResult(IFileInfo<I> fileInfo, int usedLines, int lineCount, long characterCount, long parsingTime, long publishingTime) {
		this.fileInfo = fileInfo;
		this.usedLines = usedLines;
		this.lineCount = lineCount;
		this.characterCount = characterCount;
		this.parsingTime = parsingTime;
		this.publishingTime = publishingTime;
	}

	/**
	 * Merges the provided parse result into this one.
	 * 
	 * @param result the additional result to merge
	 */
	public void merge(IParserResult<I> result) {
		// Sums are not checked for overflow; the int line counters would wrap past
		// Integer.MAX_VALUE.
		this.byteCount += result.getByteCount();
		this.characterCount += result.getCharacterCount();
		this.usedLines += result.getUsedLines();
		this.lineCount += result.getLineCount();
		// A merged result has reached end of file if either side had.
		this.endOfFile = this.endOfFile || result.getEndOfFile();

		this.readingTime += result.getReadingTime();
		this.parsingTime += result.getParsingTime();
		this.decodingTime += result.getDecodingTime();
		this.waitingTime += result.getWaitingTime();
		this.strippingTime += result.getStrippingTime();
		this.publishingTime += result.getPublishingTime();
	}

	@Override
	public IFileInfo<I> getFileInfo() {
		return fileInfo;
	}

	@Override
	public int getUsedLines() {
		return usedLines;
	}

	@Override
	public int getLineCount() {
		return lineCount;
	}

	@Override
	public long getByteCount() {
		return byteCount;
	}

	@Override
	public long getCharacterCount() {
		return characterCount;
	}

	@Override
	public boolean getEndOfFile() {
		return endOfFile;
	}

	@Override
	public long getReadingTime() {
		return readingTime;
	}

	@Override
	public long getDecodingTime() {
		return decodingTime;
	}

	@Override
	public long getWaitingTime() {
		return waitingTime;
	}

	@Override
	public long getParsingTime() {
		return parsingTime;
	}

	@Override
	public long getStrippingTime() {
		return strippingTime;
	}

	@Override
	public long getPublishingTime() {
		return publishingTime;
	}

	public void setByteCount(long byteCount) {
		this.byteCount = byteCount;
	}

	public void setEndOfFile(boolean endOfFile) {
		this.endOfFile = endOfFile;
	}

	public void setReadingTime(long readingTime) {
		this.readingTime = readingTime;
	}

	public void setDecodingTime(long decodingTime) {
		this.decodingTime = decodingTime;
	}

	public void setStrippingTime(long strippingTime) {
		this.strippingTime = strippingTime;
	}

	public void setParsingTime(long parsingTime) {
		this.parsingTime = parsingTime;
	}

	public void setWaitingTime(long waitingTime) {
		this.waitingTime = waitingTime;
	}

}
