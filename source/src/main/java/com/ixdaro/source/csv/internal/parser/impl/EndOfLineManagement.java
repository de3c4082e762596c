package com.ixdaro.source.csv.internal.parser.impl;

import com.ixdaro.tech.core.internal.log.MessageUtil;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * <p>
 * Provides several function to handle ending of line when parsing binary data.
 * <p>
 * Namely, it detects end of line to split data efficiently and deals with
 * buffer truncating (truncating of the read data at the last end of line, 
 * allowing it to be processed and opening space a the end of the byte buffer
 * to read remaining bytes, see {@code truncateBuffer}).
 *
 */
public class EndOfLineManagement {

    /**
     * Character used to represent a new line.
     */
    protected final byte lf;

    /**
     * Second character used to represent a new line.
     */
    protected final byte cr;

    /**
     * Instantiates a new end of line management using the given charset.
     *
     * @param charset the charset used to encode binary data
     */
    public EndOfLineManagement(final Charset charset) {
        // Charset.encode is used below to learn the byte values of LF and CR, and that needs an
        // encoder.
        if(!charset.canEncode()) {
            throw new UnsupportedOperationException("Charset " + charset + " not supported, it does not support encoding.");
        }

        final ByteBuffer lfb = charset.encode("\n");
        final ByteBuffer crb = charset.encode("\r");

        // A charset that uses more than one byte for CR or LF, such as UTF-16, is rejected,
        // because the scan compares single bytes.
        if(crb.limit() > 1) {
            throw new UnsupportedOperationException("Charset " + charset + " not supported, please use a single byte encoding such as UTF-8.");
        }

        if(lfb.limit() > 1) {
            throw new UnsupportedOperationException("Charset " + charset + " not supported, please use a single byte encoding such as UTF-8.");
        }

        this.lf = lfb.get(0);
        this.cr = crb.get(0);
    }

    /**
     * Truncates the buffer and extract remaining characters (characters
     * after the last found end of line).
     *
     * @param bb the byte buffer
     *
     * @return a non empty array if remaining character exists (byte buffer did not
     *         contain complete lines) and {@code null} otherwise
     */
    public byte[] truncateBuffer(final ByteBuffer bb) {
        // Only absolute gets are used, so the buffer position never moves; only the limit is
        // changed, and only on success.
        int pos = bb.limit()-1;
        // scan backwards for the last end of line character
        while(pos >= 0) {
            final byte b = bb.get(pos);
            if(lf == b) {
                final int byteCount = bb.limit() - (pos+1);
                if(byteCount > 0) {
                    return truncateBuffer(bb, byteCount);
                } else {
                    // The buffer already ends on a line end, so there is nothing to carry over.
                    return null;
                }
            } else if (cr == b) {
                final int byteCount = bb.limit() - (pos+1);
                if (byteCount != 0) {
                    return truncateBuffer(bb, byteCount);
                }
            }
            pos--;
        }

        // Reached when no LF, and no CR short of the last byte, is found anywhere in the buffer.
        throw new IllegalStateException("Could not detect any end of line character in the byte buffer. The byte buffer is probably too small to hold an entire line of data (size = " + MessageUtil.printDataSize(bb.capacity()) + " bytes).");
    }

    /* Truncates the byte buffer and extract the remaining bytes. */
    protected byte[] truncateBuffer(final ByteBuffer bb, final int byteCount) {
        final int limit = bb.limit();
        // Example: limit 100 with an LF at 89 copies bytes 90 to 99 out and drops the limit to 90,
        // so only complete lines stay readable.
        final byte[] truncatedBytes = new byte[byteCount];
        for(int i = 0; i < byteCount; i++) {
            truncatedBytes[i] = bb.get(limit - byteCount + i);
        }
        bb.limit(limit - byteCount);
        return truncatedBytes;
    }
}
