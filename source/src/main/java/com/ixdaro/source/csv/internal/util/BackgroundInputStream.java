package com.ixdaro.source.csv.internal.util;

import com.ixdaro.source.csv.internal.util.zip.tar.TarInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipInputStream;

/**
 * An {@link InputStream} that reads the underlying stream by chunks of data, reading the next chunk
 * asynchronously in a provided {@link ExecutorService} while the current one is consumed. By
 * default, the size of the buffers used is {@value #BUFFER_SIZE}. This can be customized by using
 * {@link #BackgroundInputStream(InputStream, ExecutorService, int)}.
 */
public class BackgroundInputStream extends InputStream {

    /** Default size of buffers. */
    public static final int BUFFER_SIZE = 65536;
    /** The stream that needs to be read in background. */
    protected final InputStream underlyingStream;
    /**
     * The {@link ExecutorService} in which to read the underlying stream. Must be provided to this
     * object. User of this class is in charge of the termination of this instance.
     */
    protected final ExecutorService threadPool;
    /** Current buffer with data read from the underlying stream. */
    protected ByteBuffer currentBuffer;
    /**
     * The future of the buffer currently being read asynchronously. This buffer is always after the
     * {@link #currentBuffer} in the underlying stream. Note: can be null, if the end of stream was
     * reached already.
     */
    protected Future<ByteBuffer> futureBuffer;
    /** The size of the buffers used to be asynchronously read. */
    protected final int bufferSize;
    /**
     * The number of background read tasks that have started. Only used in {@link #toString()}.
     */
    protected final AtomicLong taskCount = new AtomicLong(0L);
    /**
     * The first {@link IOException} thrown while reading the underlying stream.
     */
    protected final AtomicReference<IOException> readBufferException;

    /**
     * @param underlyingStream
     *            See {@link #underlyingStream}
     * @param threadPool
     *            See {@link #threadPool}
     */
    public BackgroundInputStream(final InputStream underlyingStream, final ExecutorService threadPool) {
        this(underlyingStream, threadPool, BUFFER_SIZE);
    }

    /**
     * @param underlyingStream
     *            See {@link #underlyingStream}
     * @param threadPool
     *            See {@link #threadPool}
     * @param bufferSize
     *            See {@link #bufferSize}
     */
    public BackgroundInputStream(final InputStream underlyingStream, final ExecutorService threadPool, final int bufferSize) {
        this.underlyingStream = underlyingStream;
        this.threadPool = threadPool;
        this.bufferSize = bufferSize;

        this.readBufferException = new AtomicReference<>();
    }

    @Override
    public synchronized int read() throws IOException {
        try {
            if (this.currentBuffer == null) {
                this.nextBuffer();
            }

            if (this.currentBuffer.position == this.currentBuffer.length) {
                if (!this.currentBuffer.endOfStream) {
                    this.nextBuffer();
                    return this.read();
                } else {
                    this.throwIfBufferReadException();

                    return -1;
                }
            }

            final int result = this.currentBuffer.data[this.currentBuffer.position] & 0xff;
            this.currentBuffer.position++;
            return result;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    /**
     * Copies at most <code>len</code> bytes from the current buffer into <code>b</code>, starting
     * at <code>off</code>. At most the bytes remaining in the current buffer are returned.
     *
     * @param b
     *            the buffer into which the data is read.
     * @param off
     *            the start offset in array <code>b</code> at which the data is written.
     * @param len
     *            the maximum number of bytes to read.
     * @return the number of bytes copied, or <code>-1</code> if nothing was copied and the end of
     *         the stream has been reached.
     * @exception IOException
     *                if an I/O error occurs.
     */
    @Override
    public synchronized int read(final byte[] b, final int off, int len) throws IOException {
        if ((off | len | (off + len) | (b.length - (off + len))) < 0) {
            throw new IndexOutOfBoundsException();
        }

        try {
            if (this.currentBuffer == null) {
                this.nextBuffer();
            }

            final int available = this.currentBuffer.length - this.currentBuffer.position;
            if (len > available) {
                len = available;
            }
            System.arraycopy(this.currentBuffer.data, this.currentBuffer.position, b, off, len);
            this.currentBuffer.position += len;

            if (this.currentBuffer.position == this.currentBuffer.length) {
                if (!this.currentBuffer.endOfStream) {
                    this.nextBuffer();
                } else if (len == 0) {
                    this.throwIfBufferReadException();

                    return -1;
                }
            }

            return len;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    protected void throwIfBufferReadException() throws IOException {
        final IOException readException = this.readBufferException.get();
        if (readException != null) {
            if (readException instanceof EOFException) {
                throw readException;
            } else {
                throw new IOException("Could not get buffer.", readException);
            }
        }
    }

    protected void nextBuffer() throws Throwable {
        if (this.currentBuffer == null) {
            this.currentBuffer = this.readBuffer(new ByteBuffer());
            if (!this.currentBuffer.endOfStream) {
                // Stays null if the end of stream was reached
                this.futureBuffer = this.threadPool.submit(new ReadBufferTask(new ByteBuffer()));
            }
        } else {
            // The consumed buffer is reset and reused for the next background read
            this.currentBuffer.length = 0;
            this.currentBuffer.endOfStream = false;
            this.currentBuffer.position = 0;

            try {
                final ByteBuffer nextBuffer = this.futureBuffer.get();
                if (!nextBuffer.endOfStream) {
                    this.futureBuffer = this.threadPool.submit(new ReadBufferTask(this.currentBuffer));
                } else {
                    this.futureBuffer = null;
                }
                this.currentBuffer = nextBuffer;

            } catch (final ExecutionException e) {
                // Rethrow the failure of the background task itself
                throw e.getCause();
            }
        }
    }

    protected ByteBuffer readBuffer(final ByteBuffer buffer) {
        while (true) {
            int readBytes = -1;
            try {
                readBytes = this.underlyingStream.read(buffer.data, buffer.length, buffer.data.length - buffer.length);
            } catch (final IOException e) {
                this.readBufferException.compareAndSet(null, e);
            }

            if (readBytes == -1) {
                // End of stream reached, or reading failed
                buffer.endOfStream = true;
                return buffer;
            }
            buffer.length += readBytes;

            if (buffer.length == buffer.data.length) {
                return buffer;
            }
        }
    }

    @Override
    public String toString() {
        return "Background InputStream over " + this.underlyingStream + " (" + this.taskCount + " tasks)";
    }

    @Override
    public synchronized void close() throws IOException {
        if (this.futureBuffer != null) {
            try {
                this.futureBuffer.get();
            } catch (final ExecutionException e) {
                // Failures of the pending read are ignored (e.g. unzipping errors)
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Nothing special to do here, we can just continue.
        }
        super.close();

        if (this.underlyingStream instanceof final ZipInputStream zipInputStream) {
            zipInputStream.closeEntry();
        } else if (this.underlyingStream instanceof final TarInputStream tarInputStream) {
            tarInputStream.closeEntry();
        } else {
            this.underlyingStream.close();
        }
    }

    /**
     * Encapsulates an array of bytes that can be considered as buffers that will be filled
     * asynchronously.
     */
    protected class ByteBuffer {

        /** The data. Its size is the parent class's {@link BackgroundInputStream#bufferSize}. */
        protected final byte[] data = new byte[BackgroundInputStream.this.bufferSize];
        /** Number of bytes filled in {@link #data}. */
        protected int length = 0;
        /**
         * Tells if the end of stream was reached while reading the buffer. If <code>true</code>,
         * the buffer should not be asynchronously filled ever again.
         */
        protected boolean endOfStream = false;
        /** Current position in the data while reading. */
        protected int position = 0;
    }

    /** Task filling a buffer from the underlying stream in the background. */
    protected class ReadBufferTask implements Callable<ByteBuffer> {

        protected final ByteBuffer buffer;

        protected ReadBufferTask(final ByteBuffer buffer) {
            this.buffer = buffer;
        }

        @Override
        public ByteBuffer call() throws IOException {
            BackgroundInputStream.this.taskCount.incrementAndGet();
            return BackgroundInputStream.this.readBuffer(this.buffer);
        }
    }

}
