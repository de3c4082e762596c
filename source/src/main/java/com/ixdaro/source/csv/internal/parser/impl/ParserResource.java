package com.ixdaro.source.csv.internal.parser.impl;

import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.csv.api.ICsvParserConfiguration;
import com.ixdaro.source.csv.internal.parser.IParserResource;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Simple resource allocated by threads performing parsing tasks on nio Channels.
 * <p>
 * A resource is associated with a {@link ParserThread thread} and used by all the {@link
 * ParserTask tasks} running in this thread, regardless of which files or channels they
 * correspond to.
 * <p>
 * Each resource has a {@link ByteBuffer} that is used to fetch bytes from input channels.
 * It also has a {@link CharBuffer} to hold decoded characters.
 * <p>
 * {@link ParserTask Tasks} fetch bytes from the input channels, decode them into the
 * {@link CharBuffer}, then strip the part of the buffer containing truncated lines, and
 * finally use the rest of the buffer for the {@link AbstractParser#parse(ParserTask,
 * ParserResource, CsvParserReadingInfo) actual parsing}.
 */
public class ParserResource implements IParserResource {


	private static final Logger OLD_LOGGER = Logger.getLogger(ParserResource.class.getName());
	/** A customizable logger. */
	private static final Logger LOGGER = SourceLoggerConstants.CSV_LOGGER;
	

	/**
	 * Default size of the allocated {@link ByteBuffer byte} buffer, set to {@code 256KB}.
	 * <p>
	 * The {@link CharBuffer char} buffer is twice as big.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 256 * 1024;

	/** Buffer to hold bytes fetched from input channels. */
	protected final ByteBuffer bbuf;

	/**
	 * Buffer to hold characters decoded from the {@link #bbuf byte buffer}.
	 * <p>
	 * This buffer is twice as big as the {@link #bbuf byte buffer}.
	 */
	protected final CharBuffer cbuf;

	/**
	 * Initial position in the {@link #cbuf char buffer}.
	 * <p>
	 * Decoded characters are written from this position, and characters carried over
	 * from a previous task can be prepended before it.
	 */
	protected int charBufferInitialPosition;

	protected int[] lineBuffer;
	protected int lineCount;

	/**
	 * Says whether quotes need to be processed or not.
	 *
	 * @see ICsvParserConfiguration#getProcessQuotes()
	 */
	protected boolean processQuotes;

	/**
	 * Helper class for reading line by line.
	 */
	protected LineReader lineReader;

	/**
	 * Column separator used during the parsing by the current thread
	 */
	protected char separator = ',';

	/**
	 * Creates a {@link ParserResource resource} with {@link #DEFAULT_BUFFER_SIZE default
	 * buffer sizes}.
	 */
	public ParserResource() {
		this(DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Creates a {@link ParserResource resource} with the provided {@code bufferSize} for
	 * the {@link #bbuf byte buffer}.
	 *
	 * @param bufferSize The size used for the {@link #bbuf byte buffer}.
	 *        {@link #cbuf char buffer} is twice as big.
	 */
	public ParserResource(final int bufferSize) {

		LoggerSwitcher.finer(OLD_LOGGER, LOGGER, () -> "Allocating parser resource with a buffer size of " + bufferSize / 1024 + "kb.");
		this.bbuf = allocateByteBuffer(bufferSize);
		this.cbuf = CharBuffer.allocate(2 * bufferSize);

		charBufferInitialPosition = bufferSize;
		this.cbuf.position(charBufferInitialPosition);

		lineBuffer = new int[1024 * 1];
		lineCount = 0;

		this.processQuotes = true; //By default, always process quotes
	}

	protected ByteBuffer allocateByteBuffer(final int bufferSize) {
		return ByteBuffer.allocate(bufferSize);
	}


	@Override
	public ByteBuffer getByteBuffer() {
		return bbuf;
	}

	/** @return The {@link #cbuf char buffer} associated with this resource. */
	@Override
	public CharBuffer getCharBuffer() {
		return cbuf;
	}

	public int getCharBufferInitialPosition() {
		return charBufferInitialPosition;
	}

	/** @return The number of lines currently held in the {@link #cbuf char buffer}. */
	public int getLineCount() {
		return lineCount;
	}

	/**
	 * Line buffer contains the start and end index of every line present in the char buffer:
	 * position * 2 corresponds to the start of the line.
	 * position * 2 + 1 corresponds to the end of the line.
	 * @param position position index of the line in the char buffer
	 * @return the start index of the line in the char buffer
	 */
	public int getLineStart(final int position) {
		return lineBuffer[position << 1];
	}

	/**
	 * Line buffer contains the start and end index of every line present in the char buffer:
	 * position * 2 corresponds to the start of the line.
	 * position * 2 + 1 corresponds to the end of the line.
	 * @param position position index of the line in the char buffer
	 * @return the end index of the line in the char buffer
	 */
	public int getLineEnd(final int position) {
		return lineBuffer[(position << 1) + 1];
	}

	/**
	 * Retrieve a reader of the same kind as the one used for the delivered format
	 * configuration
	 * @param cfg the parser configuration
	 * @return a reader able to read line by line the content present in the char buffer
	 */
	public LineReader getLineReader(final ICsvParserConfiguration cfg) {
		//Retrieve the line reader or create it if needed
		if (lineReader == null || lineReader.getParserConfiguration() != cfg) {
			lineReader = new LineReader(cfg);
		}
		return lineReader;
	}

	public void initialize(final byte[] initialBytes, final boolean processQuotes) {
		bbuf.clear();
		if (initialBytes != null && initialBytes.length > 0) {
			bbuf.put(initialBytes);
		}
		lineCount = 0;
		this.processQuotes = processQuotes;
	}

	public CharBuffer clearCharBuffer() {
		charBufferInitialPosition = bbuf.capacity();
		cbuf.clear();
		cbuf.position(charBufferInitialPosition);
		return cbuf;
	}

	protected CharBuffer flipCharBuffer() {
		cbuf.limit(cbuf.position());
		cbuf.position(charBufferInitialPosition);
		return cbuf;
	}

	public void prependCharacters(final char[] initialChars) {
		if (initialChars != null && initialChars.length > 0) {
			if (initialChars.length > charBufferInitialPosition) {
				throw new IllegalStateException("Insufficient space in the character buffer to prepend characters: " + new String(initialChars));
			}
			charBufferInitialPosition -= initialChars.length;
			for (int i = 0; i < initialChars.length; i++) {
				cbuf.put(charBufferInitialPosition + i, initialChars[i]);
			}
		}
	}

	/**
	 * Cleans the {@link #cbuf char buffer} to leave it in a state ready for parsing.
	 *
	 * @param eof Whether the last line should be taken into account.
	 *        Should be {@code true} if and only if the end of parsed {@link Channel
	 *        channel} has been reached.
	 *
	 * @return Characters that correspond to an open double-quote.
	 * @throws IllegalStateException If the {@link #cbuf char buffer} is not big enough to
	 *         hold a full single line.
	 */
	public char[] stripCharBuffer(final boolean eof) {

		flipCharBuffer();

		final char[] chars = cbuf.array();

		int from = cbuf.position();
		int to = cbuf.limit();

		if (!eof && to - from < 2) {
			throw new IllegalStateException("Character buffer length must be at least 2, was " + (to - from));
		}

		int lineCount = 0;
		int[] lineBuffer = this.lineBuffer;
		int j = 0; //Iterator of the line buffer
		lineBuffer[j++] = from;

		boolean endOfLine = false;
		char c = '\0';
		char prev = '\0';
		boolean isQuoteOpen = false;

		//Fill the line buffer with the start and end indexes of each line
		if (processQuotes) {
			for (int i = from; i < to; i++) {

				c = chars[i];

				switch (c) {
					case '\r':
						if (!isQuoteOpen) {
							if ('\r' == prev) { //An empty line: this carriage return starts and ends a new line
								lineBuffer = ensureLineBufferCapacity(lineBuffer, j);
								lineBuffer[j++] = i;
								++lineCount;
								endOfLine = true;
							}
							lineBuffer = ensureLineBufferCapacity(lineBuffer, j);
							lineBuffer[j++] = i;
						}
						break;
					case '\n':
						if (!isQuoteOpen) {
							if ('\r' != prev) {
								lineBuffer = ensureLineBufferCapacity(lineBuffer, j);
								lineBuffer[j++] = i;
							}
							lineBuffer = ensureLineBufferCapacity(lineBuffer, j);
							lineBuffer[j++] = i + 1;
							++lineCount;
							endOfLine = true;
						}
						break;
					case '"':
						isQuoteOpen = !isQuoteOpen;

						if (!isQuoteOpen && i < to - 1 && !isSpecialCharacter(chars[i + 1])) {
							throw new IllegalStateException("Double-quote not closed detected. The beginning of line is " + new String(chars, lineBuffer[j - 1], i - lineBuffer[j - 1]));
						}

						if (!isQuoteOpen) {
							break;
						}
						// An opening quote may start a new line: fall through
					default:
						if ('\r' == prev && (!isQuoteOpen || '"' == c)) { //A lone carriage return ended the previous line: this character starts a new one
							lineBuffer = ensureLineBufferCapacity(lineBuffer, j);
							lineBuffer[j++] = i;
							++lineCount;
							endOfLine = true;
						}
						break;
				}
				prev = c;
			}
		} else {
			for (int i = from; i < to; i++) {

				c = chars[i];

				switch (c) {
					case '\r':
						if ('\r' == prev) { //An empty line: this carriage return starts and ends a new line
							lineBuffer = ensureLineBufferCapacity(lineBuffer, j);
							lineBuffer[j++] = i;
							++lineCount;
							endOfLine = true;
						}
						lineBuffer = ensureLineBufferCapacity(lineBuffer, j);
						lineBuffer[j++] = i;
						break;
					case '\n':
						if ('\r' != prev) {
							lineBuffer = ensureLineBufferCapacity(lineBuffer, j);
							lineBuffer[j++] = i;
						}
						lineBuffer = ensureLineBufferCapacity(lineBuffer, j);
						lineBuffer[j++] = i + 1;
						++lineCount;
						endOfLine = true;
						break;
					default:
						if ('\r' == prev) { //A lone carriage return ended the previous line: this character starts a new one
							lineBuffer = ensureLineBufferCapacity(lineBuffer, j);
							lineBuffer[j++] = i;
							++lineCount;
							endOfLine = true;
						}
						break;
				}
				prev = c;
			}
		}

		if (eof && isQuoteOpen && processQuotes) {
			throw new IllegalStateException("Double-quote not closed detected. The beginning of line is " + new String(chars, lineBuffer[j - 1], to - lineBuffer[j - 1]));
		}

		if (eof && to - from > 0 && c != '\n') { //There are some characters at the end that are not terminated. Consider the last line as a line even if it's not terminated

			if (c != '\r') {
				lineBuffer = ensureLineBufferCapacity(lineBuffer, j + 1);
				lineBuffer[j++] = to;
				lineBuffer[j++] = to;
			} else { //The carriage return already ended the line: only the start of the next one is left
				lineBuffer = ensureLineBufferCapacity(lineBuffer, j);
				lineBuffer[j++] = to;
			}
			++lineCount;
		}

		if (!eof && endOfLine == false) {
			throw new IllegalStateException(
					"The configured buffer size of " + MessageUtil.printDataSize(cbuf.capacity()) + " is not enough to hold a full line of data.");
		}

		//Move the position of the buffer to the beginning of the unterminated remainder
		cbuf.position(lineBuffer[(lineCount << 1)]);

		char[] additionalInitialChars = null;
		if (isQuoteOpen) {
			//Double-quote aren't closed. Save this information to continue parsing in next parser tasks
			additionalInitialChars = new char[cbuf.limit() - cbuf.position()];
			cbuf.get(additionalInitialChars, 0, cbuf.limit() - cbuf.position());
		}

		this.lineCount = lineCount;
		this.lineBuffer = lineBuffer;

		final int loggableLineCount = lineCount;
		LoggerSwitcher.finest(OLD_LOGGER, LOGGER, () -> "Split " + loggableLineCount + " line(s) out of " + (to - from) + " characters. eof=" + eof);

		return additionalInitialChars;
	}

	protected int[] ensureLineBufferCapacity(int[] lineBuffer, final int index) {
		if (index >= lineBuffer.length) {
			lineBuffer = Arrays.copyOf(lineBuffer, lineBuffer.length << 1);
		}
		return lineBuffer;
	}

	protected void setSeparator(final char separator) {
		this.separator = separator;
	}

	protected boolean isSpecialCharacter(final char c) {
		return c == separator || c == '"' || c == '\n' || c == '\r';
	}
}
