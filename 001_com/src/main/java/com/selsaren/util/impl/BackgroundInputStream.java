package com.selsaren.util.impl;

import com.selsaren.util.tar.impl.TarInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipInputStream;

/**
 * An input stream worker that will read data in another, parallel thread.
 *
 *
 */
public class BackgroundInputStream extends InputStream {
	/**
	 * Default buffer size of 64 KiB.
	 */
	public static final int BUFFER_SIZE = 65536;

	/** Underlying stream we wrap */
	protected final InputStream underlyingStream;

	/** Thread pool for runnable tasks */
	protected final ExecutorService threadPool;

	/** Currently used buffer */
	protected ByteBuffer currentBuffer;

	/**
	 * If this field is not null, then it means that a call to {@link #readBuffer} has already been made with {@link #currentBuffer}.
	 * The next call to {@link #readBuffer} should then be made with the future buffer.
	 */
	protected Future<ByteBuffer> futureBuffer;

	/** Size of the buffer we will use (in bytes) */
	protected final int bufferSize;

	/** Number of tasks we are using */
	protected final AtomicLong taskCount = new AtomicLong(0);

	/** An exception that may have happened during a call to {@link #readBuffer} */
	protected final AtomicReference<IOException> readBufferException;
	/**
	 * Constructor.
	 *
	 * @param underlyingStream
	 */
	public BackgroundInputStream(final InputStream underlyingStream, final ExecutorService threadPool) {
		this(underlyingStream, threadPool, BUFFER_SIZE);
	}

	/**
	 * Constructor.
	 *
	 * @param underlyingStream
	 */
	public BackgroundInputStream(final InputStream underlyingStream, final ExecutorService threadPool, final int bufferSize) {
		this.underlyingStream = underlyingStream;
		this.threadPool = threadPool;
		this.bufferSize = bufferSize;
		this.readBufferException = new AtomicReference<>();
	}

	/**
	 * The first call fills a buffer synchronously. A drained buffer that is not the last is
	 * swapped for the one filled in the background, and the read is retried.
	 */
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
			} else {
				// The mask returns the byte as 0..255, keeping -1 for end of stream.
				final int result = this.currentBuffer.data[this.currentBuffer.position] & 0xff;
				this.currentBuffer.position++;
				return result;
			}
		} catch (final Throwable t) {
			// Every failure, including unchecked ones from the background task, reaches the caller
			// as an IOException.
			throw new IOException(t);
		}
	}

	@Override
	public synchronized int read(final byte[] b, final int off, int len) throws IOException {
		// The OR is negative if any operand is. This catches a negative offset or length, an int
		// overflow of off+len, and a range past the array end.
		if ((off | len | (off + len) | (b.length - (off + len))) < 0) {
			throw new IndexOutOfBoundsException();
		}
		try {
			if (this.currentBuffer == null) {
				this.nextBuffer();
			}

			final int available = this.currentBuffer.length - this.currentBuffer.position;
			// Only bytes from the current buffer are copied, so a call can return fewer than len
			// bytes even when more data follows.
			if (len > available) {
				len = available;
			}

			System.arraycopy(this.currentBuffer.data, this.currentBuffer.position, b, off, len);
			this.currentBuffer.position += len;

			if (this.currentBuffer.position == this.currentBuffer.length) {
				if (!this.currentBuffer.endOfStream) {
					this.nextBuffer();
					return len;
				} else {
					// -1 is returned only when nothing was copied. The last bytes come back first,
					// and -1 comes on the following call.
					if (len == 0) {
						this.throwIfBufferReadException();
						return -1;
					} else {
						return len;
					}
				}
			} else {
				return len;
			}
		} catch (final Throwable t) {
			throw new IOException(t);
		}
	}

	/**
	 * Will throw something if {@link #readBufferException} is non null.
	 *
	 * @throws IOException
	 */
	protected void throwIfBufferReadException() throws IOException {
		final IOException readException = this.readBufferException.get();
		if (readException != null) {
			// An EOFException is rethrown unwrapped so callers can still match on its type.
			if (readException instanceof EOFException) {
				throw readException;
			} else {
				throw new IOException("Could not get buffer.", readException);
			}
		}
	}

	/**
	 * Get the next buffer.
	 */
	protected void nextBuffer() throws Throwable {
		if (this.currentBuffer == null) {
			// First call here. Just read synchronously the first buffer and
			// launch the second one asynchronously in a thread task.
			this.currentBuffer = this.readBuffer(new ByteBuffer());
			// If the first buffer already holds the end of the stream, no task is started and
			// futureBuffer stays null.
			if (!this.currentBuffer.endOfStream) {
				this.futureBuffer = this.threadPool.submit(new ReadBufferTask(new ByteBuffer()));
			}
		} else {
			// The drained buffer is cleared and handed to the next task. Only two buffers ever
			// circulate: one read by the caller and one being filled.
			this.currentBuffer.length = 0;
			this.currentBuffer.endOfStream = false;
			this.currentBuffer.position = 0;

			// Get result from last task. If all buffer data was pulled from
			// initial stream and no further read needed, we get the next
			// buffer to return and we launch another task. Else, we will loop
			// to directly use the same buffer.
			try {
				final ByteBuffer nextBuffer = this.futureBuffer.get();
				// Once a buffer carries end of stream, no further task is submitted and the
				// drained buffer is dropped.
				if (!nextBuffer.endOfStream) {
					this.futureBuffer = this.threadPool.submit(new ReadBufferTask(this.currentBuffer));
				} else {
					this.futureBuffer = null;
				}

				this.currentBuffer = nextBuffer;
			} catch (final ExecutionException e) {
				// The task's own exception is rethrown here, and read wraps it.
				throw e.getCause();
			}
		}
	}

	/**
	 * Read the next set of bytes from {@link #underlyingStream}
	 * into the given buffer.
	 *
	 * @param buffer
	 * @return buffer
	 */
	protected ByteBuffer readBuffer(final ByteBuffer buffer) {
		// Loops until the buffer is full or the stream ends, because one read may return fewer
		// bytes. For example, a 65536-byte buffer fed reads of 40000 and then 25536 bytes fills in
		// two passes.
		do {
			int readBytes = -1;
			try {
				readBytes = this.underlyingStream.read(
						buffer.data,
						buffer.length,
						buffer.data.length - buffer.length);
			} catch (final IOException e) {
				// Only the first IOException is kept, and it is treated as end of stream. Readers
				// get it from throwIfBufferReadException after consuming the bytes already read.
				this.readBufferException.compareAndSet(null, e);
			}

			if (readBytes == -1) {
				// This call to read ends the stream.
				buffer.endOfStream = true;
				return buffer;
			}

			buffer.length += readBytes;
		} while (buffer.length != buffer.data.length);
		return buffer;
	}

	@Override
	public String toString() {
		return "Background InputStream over "
				+ this.underlyingStream
				+ " (" + this.taskCount + " tasks)";
	}

	@Override
	public void close() throws IOException {
		super.close();
		// A background read still in progress is awaited so it does not touch the stream as it is
		// closed.
		synchronized (this) {
			if (this.futureBuffer != null) {
				try {
					this.futureBuffer.get();
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new InterruptedIOException();
				} catch (final ExecutionException e) {
					// The task's outcome does not matter once the stream is closing.
				}
				this.futureBuffer = null;
			}
		}
		// For zip and tar streams only the current entry is closed, so the archive stays open for
		// its next entry.
		if (this.underlyingStream instanceof ZipInputStream) {
			((ZipInputStream) this.underlyingStream).closeEntry();
		} else if (this.underlyingStream instanceof TarInputStream) {
			((TarInputStream) this.underlyingStream).closeEntry();
		} else {
			this.underlyingStream.close();
		}
	}

	/**
	 * Task for execution of {@link BackgroundInputStream#readBuffer(ByteBuffer)}.
	 */
	protected class ReadBufferTask implements Callable<BackgroundInputStream.ByteBuffer> {
		protected final ByteBuffer buffer;

		/**
		 * @param buffer
		 */
		protected ReadBufferTask(final ByteBuffer buffer) {
			this.buffer = buffer;
		}

		@Override
		public ByteBuffer call() throws IOException {
			// Counts tasks started. toString reports it.
			BackgroundInputStream.this.taskCount.incrementAndGet();
			return BackgroundInputStream.this.readBuffer(this.buffer);
		}
	}

	/**
	 * Byte buffer. Encapsulates data with length and current position.
	 */
	protected class ByteBuffer {
		/** Data */
		protected final byte[] data;

		/** Real length of the byte array below. May be lower than array length. */
		protected int length;

		/** Whether we reached end of stream */
		protected boolean endOfStream;

		/** Current position in bytes */
		protected int position;

		/**
		 * Constructor.
		 */
		protected ByteBuffer() {
			this.data = new byte[BackgroundInputStream.this.bufferSize];
			this.length = 0;
			this.endOfStream = false;
			this.position = 0;
		}

	}
}
