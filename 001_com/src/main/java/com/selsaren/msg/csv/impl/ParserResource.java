package com.selsaren.msg.csv.impl;

import com.selsaren.msg.csv.ICSVParserConfiguration;
import com.selsaren.msg.csv.IParserResource;
import com.quartetfs.fwk.util.MessageUtil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resources used by the {@link Parser} to read and split the input.
 */
public class ParserResource implements IParserResource {
	private static Logger logger = Logger.getLogger(ParserResource.class.getName());

	/** The default byte buffer size (= 256 KB) */
	public static final int DEFAULT_BUFFER_SIZE = 1 << 18;

	/** The byte buffer containing raw unparsed data */
	protected final ByteBuffer bbuf;

	/** The char buffer containing the characters decoded from {@link #bbuf} */
	protected final CharBuffer cbuf;

	/** The position at which new characters can be written into {@link #cbuf the char buffer} */
	protected int charBufferInitialPosition;

	/** The index of line boundaries in {@link #cbuf} */
	protected int[] lineBuffer;

	/** The number of valid lines within {@link #lineBuffer} */
	protected int lineCount;

	/** Whether the quotes must be processed by this resource, or discarded */
	protected boolean processQuotes;

	protected LineReader lineReader;

	/** The separator used for the content of the ByteBuffer. */
	protected char separator = ',';

	/**
	 * Allocates a new buffer of size {@link #DEFAULT_BUFFER_SIZE}
	 */
	public ParserResource() {
		this(DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Allocates a new resource for parsing, backed by a byte buffer of the given size.
	 * The internal char buffer backing the parser operation is of twice the size.
	 *
	 * @param bufferSize the initial size of the byte buffer
	 */
	public ParserResource(int bufferSize) {
		if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "Allocating parser resource with a buffer size of " + bufferSize / 1024 + "kb.");
		}
		this.bbuf = allocateByteBuffer(bufferSize);
		this.cbuf = CharBuffer.allocate(2 * bufferSize);
		// The first bufferSize chars of cbuf are reserved for prepended characters, and decoded
		// data is written after them. With the default size of 262144, decoding starts at 262144
		// in a 524288-char buffer.
		this.charBufferInitialPosition = bufferSize;
		cbuf.position(charBufferInitialPosition);
		// Each line takes two slots (start, end), so 1024 ints hold 512 lines before the array
		// doubles.
		this.lineBuffer = new int[1024];
		this.lineCount = 0;
		this.processQuotes = true;
	}

	/**
	 * Create a byte buffer. Meant for overriding
	 */
	protected ByteBuffer allocateByteBuffer(int bufferSize) {
		return ByteBuffer.allocate(bufferSize);
	}

	/**
	 * @return the byte buffer holding raw unparsed data
	 */
	@Override
	public ByteBuffer getByteBuffer() {
		return bbuf;
	}

	/**
	 * @return the character buffer holding parsed data
	 */
	@Override
	public CharBuffer getCharBuffer() {
		return cbuf;
	}

	/**
	 * @return the non-inclusive limit of the prepended character sequence, or the start position
	 *         of valid character data if no sequence has been prepended.
	 */
	public int getCharBufferInitialPosition() {
		return charBufferInitialPosition;
	}

	/**
	 * @return the number of valid lines in the character buffer
	 */
	public int getLineCount() {
		return lineCount;
	}

	/**
	 * @param index
	 *            a line index
	 * @return the line start position in the character buffer at the specified index, inclusive.
	 */
	public int getLineStart(int index) {
		return lineBuffer[index << 1];
	}

	/**
	 * @param index
	 *            a line index
	 * @return the line end position in the character buffer at the specified index, exclusive.
	 */
	public int getLineEnd(int index) {
		return lineBuffer[(index << 1) + 1];
	}

	public LineReader getLineReader(ICSVParserConfiguration cfg) {
		// The cached reader is reused only for the identical configuration instance, by reference,
		// not for an equal configuration.
		if (lineReader != null && lineReader.getParserConfiguration() == cfg) {
			return lineReader;
		}

		final LineReader lr = new LineReader(cfg);
		this.lineReader = lr;
		return lr;
	}

	/**
	 * Initialize the byte buffer. Must be called before each new use
	 * 
	 * @param initialBytes additional prepended bytes (typically 1 broken line of the previous processed
	 *        content). Can be <code>null</code>
	 * @param processQuotes whether the parser must process quotes
	 */
	public void initialize(byte[] initialBytes, boolean processQuotes) {
		// Only the byte buffer and the line count are reset here; the char buffer is reset
		// separately by clearCharBuffer.
		bbuf.clear();
		if (initialBytes != null && initialBytes.length > 0) {
			bbuf.put(initialBytes);
		}

		// Reset line tracking
		this.lineCount = 0;
		this.processQuotes = processQuotes;
	}

	/**
	 * Clears the character buffer.
	 * 
	 * @return the reset character buffer
	 */
	public CharBuffer clearCharBuffer() {
		// Full clear, but keep space before the initial position for prepended characters
		this.charBufferInitialPosition = bbuf.capacity();
		cbuf.clear();
		cbuf.position(charBufferInitialPosition);// cbuf#limit is set to cbuf#capacity by CharBuffer#clear()
		return cbuf;
	}

	/**
	 * Switches the character buffer to reading mode.
	 */
	protected CharBuffer flipCharBuffer() {
		// Reading runs from charBufferInitialPosition, so any prepended characters are read before
		// the newly decoded ones.
		cbuf.limit(cbuf.position());
		cbuf.position(this.charBufferInitialPosition);
		return cbuf;
	}

	/**
	 * Prepend a sequence of characters to this resource's character buffer.
	 * Typically used to complete the buffered contents with the beginning of the next read.
	 * 
	 * @param initialChars the characters to prepend
	 */
	public void prependCharacters(char[] initialChars) {
		if (initialChars != null && initialChars.length > 0) {
			// Prepended text cannot exceed the remaining reserved prefix, which is at most the
			// byte buffer capacity.
			if (initialChars.length > this.charBufferInitialPosition) {
				throw new IllegalStateException("Insufficient space in the character buffer to prepend characters: " + new String(initialChars));
			}
			this.charBufferInitialPosition -= initialChars.length;
			for (int i = 0; i < initialChars.length; ++i) {
				cbuf.put(this.charBufferInitialPosition + i, initialChars[i]);
			}
		}
	}

	/**
	 * <p>Splits the contents of the character buffer into lines separated by <code>\n</code>, <code>\r</code>
	 * or <code>\r\n</code>.
	 * </p><p>
	 * When the {@code eof} flag is raised, the end of the buffer is considered to be the end of the input, and the
	 * last character sequence is considered to be a valid line even though it is not ended by a line separator.
	 * </p><p>
	 * When the {@code eof} flag is <code>false</code> and no full line is found, an {@link IllegalStateException}
	 * is thrown.
	 * </p><p>
	 * Unless quotes are processed, they are not taken into account in the splitting process.
	 * </p>
	 * 
	 * @param eof whether the end of the stream has been reached
	 * @return the characters following the last line when a quote is still open, <code>null</code> otherwise.
	 */
	public char[] stripCharBuffer(boolean eof) {
		this.flipCharBuffer();

		int lineCount = 0;
		final char[] chars = cbuf.array();
		final int from = cbuf.position();
		final int to = cbuf.limit();
		// Fewer than 2 chars is rejected before eof because a lone \r or \n cannot yet be
		// classified.
		if (!eof && to - from < 2) {
			// We may have to step back one character if first char is \n or \r. Grossly speaking, less than 2 characters
			// is not enough.
			throw new IllegalStateException("Character buffer length must be at least 2, was " + (to - from));
		}

		boolean isQuoteOpen = false;
		char prev = 0;
		int[] lineBuffer = this.lineBuffer;
		int pos = 0;
		// lineBuffer holds pairs (start, end). The first start is written up front; each line end
		// is followed by the next line's start.
		lineBuffer[pos++] = from;
		if (processQuotes) {
			for (int i = from; i < to; ++i) {
				final char c = chars[i];
				switch (c) {
					case '\n':
						if (!isQuoteOpen) {
							// For \r\n the end offset was already recorded at the \r, so only the
							// start after the \n is added.
							if ('\r' != prev) {
								lineBuffer = ensureLineBufferCapacity(lineBuffer, pos);
								lineBuffer[pos++] = i;
							}
							lineBuffer = ensureLineBufferCapacity(lineBuffer, pos);
							lineBuffer[pos++] = i + 1;
							lineCount++;
						}
						break;
					// A \r records a tentative end. The matching start is added by the next
					// character: by the \n branch or by the default branch.
					case '\r':
						if (!isQuoteOpen) {
							if ('\r' == prev) {
								// an empty line: this \r starts it and ends it
								lineBuffer = ensureLineBufferCapacity(lineBuffer, pos);
								lineBuffer[pos++] = i;
								lineCount++;
							}
							lineBuffer = ensureLineBufferCapacity(lineBuffer, pos);
							lineBuffer[pos++] = i;
						}
						break;
					// The order of the following two clauses must not be changed, the quote clause falls through
					case '"':
						isQuoteOpen = !isQuoteOpen;
						// The check is skipped on the last char of the buffer, because the
						// following character is not yet available.
						if (!isQuoteOpen && i < to - 1 && !isSpecialCharacter(chars[i + 1])
								// the next character after a closing quote must be a special one (or the quote character itself if quote escape)
								// if we reach the end of the buffer, the char is not available yet
								// so the assertion might produce false positives
								// it will be caught at next call to stripCharBuffer() when quotes are counted from the start of the new block
						) {
							throw new IllegalStateException("Double-quote not closed detected. The beginning of line is " +
									new String(chars, lineBuffer[pos - 1], i - lineBuffer[pos - 1]));
						}
						// fall-through when a quote is opened, so that a preceding \r ends a line
						if (!isQuoteOpen) {
							break;
						}
					default:
						if ('\r' == prev && (!isQuoteOpen || c == '"')) {
							// \r became a line end thanks to a special character that follows it
							// so we update the corresponding offset
							lineBuffer = ensureLineBufferCapacity(lineBuffer, pos);
							lineBuffer[pos++] = i;
							lineCount++;
						}
						break;
				}
				prev = c;
			}
		} else { // !processQuotes
			for (int i = from; i < to; ++i) {
				final char c = chars[i];
				switch (c) {
					case '\n':
						if ('\r' != prev) {
							lineBuffer = ensureLineBufferCapacity(lineBuffer, pos);
							lineBuffer[pos++] = i;
						}
						lineBuffer = ensureLineBufferCapacity(lineBuffer, pos);
						lineBuffer[pos++] = i + 1;
						lineCount++;
						break;
					case '\r':
						if ('\r' == prev) {
							// an empty line: this \r starts it and ends it
							lineBuffer = ensureLineBufferCapacity(lineBuffer, pos);
							lineBuffer[pos++] = i;
							lineCount++;
						}
						lineBuffer = ensureLineBufferCapacity(lineBuffer, pos);
						lineBuffer[pos++] = i;
						break;
					default:
						if ('\r' == prev) {
							// \r became a line end thanks to a special character that follows it
							// so we update the corresponding offset
							lineBuffer = ensureLineBufferCapacity(lineBuffer, pos);
							lineBuffer[pos++] = i;
							lineCount++;
						}
						break;
				}
				prev = c;
			}
		}

		// At end of input an unclosed quote cannot be completed, so it is an error.
		if (eof && isQuoteOpen && processQuotes) {
			throw new IllegalStateException("Double-quote not closed detected. The beginning of line is " +
					new String(chars, lineBuffer[pos - 1], to - lineBuffer[pos - 1]));
		} else if (eof && to - from > 0 && prev != '\n') {
			if (prev != '\r') {
				lineBuffer = ensureLineBufferCapacity(lineBuffer, pos + 1);
				lineBuffer[pos++] = to;
				lineBuffer[pos++] = to;
			} else {
				lineBuffer = ensureLineBufferCapacity(lineBuffer, pos + 1);
				lineBuffer[pos++] = to;
			}
			lineCount++;
		}

		// Before eof, a buffer holding no complete line means a single line is larger than the
		// buffer.
		if (!eof && lineCount == 0) {
			throw new IllegalStateException("The configured buffer size of " + MessageUtil.printDataSize(cbuf.capacity()) +
					" is not enough to hold a full line of data.");
		}

		// The start of the first unfinished line (index lineCount*2) becomes the position, so the
		// unconsumed tail stays readable.
		cbuf.position(lineBuffer[lineCount << 1]);

		char[] additionalInitialChars = null;
		// The text from the first unfinished line onward is returned while a quote is still open,
		// so it can be prepended to the next block.
		if (isQuoteOpen) {
			// The character buffer contains an opening quote, that was opened without being closed in the middle of the buffer
			// and should be preserved for the next processing.
			additionalInitialChars = new char[cbuf.limit() - cbuf.position()];
			cbuf.get(additionalInitialChars, 0, cbuf.limit() - cbuf.position());
		}

		this.lineCount = lineCount;
		this.lineBuffer = lineBuffer;

		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Split " + lineCount + " line(s) out of " + (to - from) + " characters. eof=" + eof);
		}

		return additionalInitialChars;
	}

	protected int[] ensureLineBufferCapacity(int[] lineBuffer, int index) {
		if (index >= lineBuffer.length) {
			// The capacity doubles whenever the index reaches the length. Callers pass pos+1
			// before writing two slots.
			lineBuffer = Arrays.copyOf(lineBuffer, lineBuffer.length << 1);
		}
		return lineBuffer;
	}

	protected void setSeparator(char separator) {
		this.separator = separator;
	}

	protected boolean isSpecialCharacter(char c) {
		// These are the characters allowed right after a closing quote; a quote is included so
		// that doubled quotes act as escapes.
		return c == separator || c == '"' || c == '\n' || c == '\r';
	}

}
