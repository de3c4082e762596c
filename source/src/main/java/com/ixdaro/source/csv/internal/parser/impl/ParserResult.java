package com.ixdaro.source.csv.internal.parser.impl;

import com.ixdaro.source.csv.api.IFileInfo;
import com.ixdaro.source.csv.internal.parser.IParserResult;

/**
 * Information relative to the result of a parser task.
 */
public class ParserResult<I> implements IParserResult<I> {

	/** Information on the {@link IFileInfo file} whose parsing was attempted. */
	protected final IFileInfo<I> fileInfo;

	/** The number of bytes read from the input {@link IFileInfo file} by this task. */
	protected long byteCount;

	/** The number of characters parsed by this parser task. */
	protected long characterCount;

	/** How many lines where parsed during this task excluding "the zero line", if any. */
	protected int usedLines;

	/** How many lines where parsed during this task including "the zero line", if any. */
	protected int lineCount;

	/** Whether this task reached the end of the file or not. */
	protected boolean endOfFile = false;

	protected long readingTime;

	protected long decodingTime;

	/** Time spent by the parser task waiting for remaining content in chaining to previous task. */
	protected long waitingTime;

	/** Time spent by the parser task finding full lines in the {@link ParserResource resource} content. */
	protected long strippingTime;

	/** Time spent by the parser task parsing records. */
	protected long parsingTime;

	/** Time spent by the parser task publishing parsed records. */
	protected long publishingTime;

	public ParserResult(final IFileInfo<I> fileInfo, final int usedLines, final int lineCount, final long characterCount, final long parsingTime, final long publishingTime) {
		this.fileInfo = fileInfo;
		this.usedLines = usedLines;
		this.lineCount = lineCount;
		this.characterCount = characterCount;
		this.parsingTime = parsingTime;
		this.publishingTime = publishingTime;
	}

	public void merge(final IParserResult<I> result) {
		byteCount += result.getByteCount();
		characterCount += result.getCharacterCount();
		usedLines += result.getUsedLines();
		lineCount += result.getLineCount();
		endOfFile = endOfFile || result.getEndOfFile();
		readingTime += result.getReadingTime();
		parsingTime += result.getParsingTime();
		decodingTime += result.getDecodingTime();
		waitingTime += result.getWaitingTime();
		strippingTime += result.getStrippingTime();
		publishingTime += result.getPublishingTime();
	}

	/** Gets the information on the {@link IFileInfo file} whose parsing was attempted. */
	@Override
	public IFileInfo<I> getFileInfo() {
		return fileInfo;
	}

	/** Gets the number of lines used for records during this task. */
	@Override
	public int getUsedLines() {
		return usedLines;
	}

	/** @return How many lines where parsed during this task including "the zero line", if any. */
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

	/**
	 * @return {@code true} if the end of the file was reached while parsing and
	 *         {@code false} otherwise.
	 */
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

	/**
	 * @param byteCount Sets the number of bytes read by this task, usually on a {@link
	 *        Channel channel} associated with the same {@link IFileInfo file} as this parser
	 *        result corresponds to.
	 */
	public void setByteCount(final long byteCount) {
		this.byteCount = byteCount;
	}

	/**
	 * @param endOfFile Sets whether the {@link IFileInfo file} is entirely parsed by this
	 *        task.
	 */
	public void setEndOfFile(final boolean endOfFile) {
		this.endOfFile = endOfFile;
	}

	/** @param readingTime The time spent reading content from the channel. */
	public void setReadingTime(final long readingTime) {
		this.readingTime = readingTime;
	}

	/** @param decodingTime The time spent decoding content. */
	public void setDecodingTime(final long decodingTime) {
		this.decodingTime = decodingTime;
	}

	public void setStrippingTime(final long strippingTime) {
		this.strippingTime = strippingTime;
	}

	/** @param parsingTime Time spent by the parser task parsing records. */
	public void setParsingTime(final long parsingTime) {
		this.parsingTime = parsingTime;
	}

	/** @param waitingTime Time spent by the parser task waiting for remaining content in chaining to previous task */
	public void setWaitingTime(final long waitingTime) {
		this.waitingTime = waitingTime;
	}

}
