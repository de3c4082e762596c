package com.selsaren.msg.csv.impl;

import com.quartetfs.fwk.util.MessageUtil;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * End of line management logic
 *
 *
 */
public class EndOfLineManagement {

	/**
	 * Carriage return encoded in the current charset
	 */
	protected final byte cr;

	/**
	 * Line feed encoded in the current charset
	 */
	protected final byte lf;

	/**
	 * Constructor.
	 *
	 * @param charset
	 */
	public EndOfLineManagement(Charset charset) {
		// Charset.encode needs an encoder; a decode-only charset is rejected here.
		if (!charset.canEncode()) {
			throw new UnsupportedOperationException("Charset "+charset+" not supported, it does not support encoding.");
		}
		ByteBuffer lfb = charset.encode(String.valueOf(Chars.LF));
		ByteBuffer crb = charset.encode(String.valueOf(Chars.CR));
		// CR and LF must each encode to exactly one byte, because the backward scan compares
		// single bytes. Multi-byte encodings such as UTF-16 are rejected.
		if (crb.limit() > 1) {
			throw new UnsupportedOperationException("Charset "+charset+" not supported, "
					+ "please use a single byte encoding such as UTF-8.");
		}
		if (lfb.limit() > 1) {
			throw new UnsupportedOperationException("Charset "+charset+" not supported, "
					+ "please use a single byte encoding such as UTF-8.");
		}
		this.lf = lfb.get(0);
		this.cr = crb.get(0);
	}

	/**
	 * Finds the last end of line in the byte buffer. Cuts the leftover bytes that follow it
	 * off the end of the buffer and returns them in an array.
	 *
	 * @param bb
	 * @return a byte array containing leftover bytes (after the last end of line), or null if
	 *         a line feed is the last byte
	 */
	public byte[] truncateBuffer(final ByteBuffer bb) {
		// scan backwards until first line feed/carriage return
		loop: for (int pos = bb.limit() - 1; pos >= 0; pos--) {

			// Every index down to 0 is examined.
			final byte b = bb.get(pos);
			if (this.lf == b) {
				// line feed found
				final int byteCount = bb.limit() - (pos + 1);
				if (byteCount > 0) {
					// Example: limit 10 and LF at index 6 gives byteCount 3; bytes 7 to 9 are
					// returned and the limit becomes 7.
					return truncateBuffer(bb, byteCount);
				} else {
					// line feed found is the last byte -> do nothing
					return null;
				}
			} else if (this.cr == b) {
				final int byteCount = bb.limit() - (pos + 1);
				// A trailing CR is skipped because its LF may arrive with the next read. The bytes
				// returned for an earlier end of line then include that CR.
				if (byteCount != 0) {
					return truncateBuffer(bb, byteCount);
				} else {
					// carriage return found is the last byte -> keep scanning
					continue loop;
				}
			}
		}
		throw new IllegalStateException("Could not detect any end of line character in the byte buffer. "
				+ "The byte buffer is probably too small to hold an entire line of data (size = "
				+ MessageUtil.printDataSize(bb.capacity()) + " bytes).");
	}



	/**
	 * Local implementation of reading backwards into a ByteBuffer
	 *
	 * @param bb
	 * @param byteCount number of bytes to be moved to a new array
	 * @return the bytes removed from the end of the buffer
	 */
	protected byte[] truncateBuffer(ByteBuffer bb, int byteCount) {
		// Only the limit shrinks; the position and the bytes themselves are left untouched.
		final int limit = bb.limit();
		final byte[] truncatedBytes = new byte[byteCount];
		for (int i = 0; i < byteCount; i++) {
			truncatedBytes[i] = bb.get(limit - byteCount + i);
		}
		bb.limit(limit - byteCount);
		return truncatedBytes;
	}

}
