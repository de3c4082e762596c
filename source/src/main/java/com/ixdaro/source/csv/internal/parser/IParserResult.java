package com.ixdaro.source.csv.internal.parser;

import com.ixdaro.source.csv.api.IFileInfo;

public interface IParserResult<I> {

	/**
	 * 
	 * @return The information about the parsed source that produced this result
	 */
	IFileInfo<I> getFileInfo();

	/**
	 * @return The number of bytes read
	 */
	long getByteCount();

	/**
	 * @return The number of characters parsed
	 */
	long getCharacterCount();

	/**
	 * @return The number of non skipped lines
	 */
	int getUsedLines();

	/**
	 * @return The number of read lines
	 */
	int getLineCount();

	/**
	 * @return Whether the end of file was reached
	 */
	boolean getEndOfFile();

	/**
	 * @return The time spent reading
	 */
	long getReadingTime();

	/**
	 * @return The time spent decoding
	 */
	long getDecodingTime();

	/**
	 * @return The time spent waiting
	 */
	long getWaitingTime();

	/**
	 * @return The time spent stripping of metadata (headers) and doing lines
	 *         detection
	 */
	long getStrippingTime();

	/**
	 * @return The time spent parsing the lines
	 */
	long getParsingTime();

	/**
	 * @return The time spent publishing the records
	 */
	long getPublishingTime();

}
