package com.ixdaro.cloud.fetch.impl;

import com.ixdaro.cloud.entity.ICloudEntityPath;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.util.impl.NamedThreadFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SeekableByteChannel;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.PrimitiveIterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.LongStream;

/**
 * A random-read channel implementation using multiple threads to download parts of a cloud object.
 * <h4>Scheduling</h4>
 * When opened, this read-only channel does not immediately schedule downloads until there is at least one
 * call to {@link #read(ByteBuffer)}
 * After a download has started, every time a part of the current object is used,
 * the fetching of subsequent parts is scheduled on the given {@link ExecutorService}.
 * <h4>Current part</h4>
 * A part is the unit of body download. An object can be downloaded by parts of any arbitrary length.
 * When the channel position is set, it assigns the current part and the offset in that part to read data from.
 * In desired part is already fully downloaded, it is used as the current one, otherwise
 * it is returned by {@link #getCurrentPart()}. This method blocks
 * until the current part is actually downloaded and sets the downloaded part as current one.
 * <h4>Buffer reuse</h4>
 * When the part is fully used, its {@link ByteBuffer} is cleared and added to the queue
 * {@code bufferQueue} of reusable buffers. When a part is downloaded,
 * its data {@link ByteBuffer buffer} is extracted from {@code bufferQueue},
 * or created from scratch if {@code bufferQueue} is empty.
 *
 * @param <E> the type of the physical cloud entity being fetched.
 */
public abstract class AConcurrentlyFetchingChannel<E> implements SeekableByteChannel {

    private static final Logger LOG = Logger.getLogger(AConcurrentlyFetchingChannel.class.getName());

    /** The absolute limit on the number of fetched parts not used yet. */
    protected final int prefetchedPartsLimit;

    /** The threads number */
    protected final int threadCount;
    /** The service on which we submit the parts to download. */
    protected final ExecutorService executorService;
    /** Whether the current executor is created by this channel. */
    protected final boolean owningExecutor;

    /** The label to give for any thread executing the fetching */
    protected final String label;

    /** All the cloud values prefetched but not used yet, indexed by their start position. */
    protected final Map<Long, Future<DownloadResult>> parts;

    /** All the part offsets to download. */
    protected PrimitiveIterator.OfLong offsetsToDownload;

    /** The cloud object to read from. */
    protected final ICloudEntityPath<E> path;
    /** The total length of the object to read. */
    protected final long globalLength;

    /**
     * The number of parts, according to the length of the fetched object and the part length.
     * It is the length of the object to download divided by the part length, rounded up if the result is not an integer.
     */
    protected final long partCount;

    /** The standard length in bytes of a part. */
    protected final int partLength;

    /** The number of downloaded parts, not used by any {@link #read(ByteBuffer)} call yet. */
    protected AtomicLong availableParts = new AtomicLong();

    /** The object queue from which to fetch the part being used. */
    protected final Queue<ByteBuffer> bufferQueue;
    /** The start position of the current part. */
    protected long currentOffset;
    /** The read position within the current part. */
    protected int currentPosition;
    /** The current part. Is {@code null} if the current part is the end of the file or if not downloaded yet. */
    protected ByteBuffer currentPart;
    /** Transmits that the download of a part of the object has failed. */
    protected final AtomicBoolean taskFailure = new AtomicBoolean();

    /** Whether this channel is open. */
    protected boolean open = true;

    /** Mutex guarding the access to {@link #offsetsToDownload}. */
    protected final Object scheduleLock = new Object();

    /** The downloading statistics of this channel */
    protected final FetchStatistics stats = new FetchStatistics();

    /**
     * Creates a read-only channel fetching the content of the {@code path} by {@code partLength} parts.
     * The number of parts which can be concurrently fetched is {@code config.getThreads()}.
     *
     * @param path            The path to fetch from
     * @param config          The config of the fetching, i.e. the size of a part and the number of concurrent threads
     * @throws IllegalArgumentException When {@code nPrefetchedPartsLimit} < {@code nThreads}.
     */
    protected AConcurrentlyFetchingChannel(ICloudEntityPath<E> path, CloudFetchingConfig config) throws IllegalArgumentException {
        this(path, config, null);
    }

    /**
     * Creates a read-only channel fetching the content of the {@code path} by {@code partLength} parts.
     *
     * @param path            The path to fetch from
     * @param executorService The service on which we run the parts fetching
     * @param config          The config of the fetching, i.e. the size of a part and the number of concurrent threads
     *
     * @throws IllegalArgumentException When {@code nPrefetchedPartsLimit} < {@code nThreads}.
     */
    protected AConcurrentlyFetchingChannel(ICloudEntityPath<E> path, CloudFetchingConfig config, ExecutorService executorService)
            throws IllegalArgumentException {
        // The part length must be positive: it is used as a divisor below and in position.
        this.partLength = config.getPartLength();
        this.label = path.getName();
        this.path = path;

        // With no executor given, the channel creates and owns a cached pool, which close shuts
        // down; a supplied executor is left running.
        if(executorService == null) {
            this.owningExecutor = true;
            this.executorService = Executors.newCachedThreadPool(new NamedThreadFactory("CloudObjectChannel-" + this.label));
        } else {
            this.executorService = executorService;
            this.owningExecutor = false;
        }

        // Part count rounds up: a 20 MB object with 8 MB parts gives 3 parts, the last one 4 MB.
        // An empty object gives 0 parts, so nothing is ever scheduled.
        this.globalLength = path.getLength();
        if (0L == this.globalLength) {
            this.partCount = 0L;
        } else if (this.globalLength % this.partLength == 0L) {
            this.partCount = this.globalLength / this.partLength;
        } else {
            this.partCount = this.globalLength / this.partLength + 1L;
        }
        this.parts = new ConcurrentSkipListMap<>();
        this.threadCount = config.getThreads();
        this.bufferQueue = new ConcurrentLinkedQueue<>();
        this.prefetchedPartsLimit = config.getPrefetchedPartsLimit();

        // Prefetching fewer parts than threads would leave threads idle; scheduleDownload caps
        // both counts, so this ordering is required.
        if (this.prefetchedPartsLimit < this.threadCount) {
            throw new IllegalArgumentException("nPrefetchedPartsLimit >= nThreads is required");
        }

        // The offset sequence is prepared but nothing is submitted until the first read.
        offsetsToDownload = createOffsetSeq(0);
        this.currentOffset = 0;
        this.currentPosition = 0;
    }

    /**
     * @return the stream of the successive {@code partLength}-spaced offsets
     * between {@code start} and {@code globalLength}.
     */
    private PrimitiveIterator.OfLong createOffsetSeq(long start) {
        // The start must be a part boundary; the offsets reach at most partCount steps and never
        // pass globalLength, so starting mid-object yields only the remaining parts.
        assert start % partLength == 0;
        return LongStream
                .iterate(start, l -> l + partLength)
                .limit(partCount)
                .filter(l -> l < globalLength)
                .iterator();
    }

    /** The statistics of the fetching of the current channel */
    public FetchStatistics getStatistics() {
        return stats;
    }

    @Override
    public long size() {
        return globalLength;
    }

    @Override
    public long position() {
        return currentOffset + currentPosition;
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        synchronized (scheduleLock) {
            // Splits the position into a part start and an offset in it: with 8 MB parts, position
            // 20 MB gives offset 16 MB and inner position 4 MB.
            final long nReadParts = newPosition / partLength;
            final long previousOffset = currentOffset;
            currentOffset = nReadParts * partLength;
            currentPosition = Math.toIntExact(newPosition % partLength);
            // Staying within the same part only moves the buffer position; no download is
            // cancelled or scheduled.
            if (previousOffset == currentOffset) {
                if (currentPart != null) {
                    currentPart.position(currentPosition);
                }
                return this;
            }

            // Leaving the part returns its buffer for reuse by later downloads.
            if (currentPart != null) {
                // Free current part
                currentPart.clear();
                bufferQueue.add(currentPart);
                currentPart = null;
            }

            // Create the sequence of successive offsets to fetch, starting with the currentOffset
            offsetsToDownload = createOffsetSeq(currentOffset);

            // Filter out all downloads considered irrelevant
            // parts with offset >= currentOffset + (nPrefetchedPartsLimit * partLength)
            final long maxOffset = currentOffset + (long) prefetchedPartsLimit * partLength;
            // Keeps only parts inside the new prefetch window [currentOffset, maxOffset) and
            // cancels the others so their threads are freed.
            for (final Iterator<Map.Entry<Long, Future<DownloadResult>>> it = parts.entrySet().iterator();
                 it.hasNext(); ) {
                final Map.Entry<Long, Future<DownloadResult>> entry = it.next();
                // Removed futures may have completed already; their buffers are dropped, not
                // returned to the queue, and availableParts is decremented for those that succeeded.
                if (entry.getKey() < currentOffset || entry.getKey() >= maxOffset) {
                    if (!entry.getValue().cancel(true) && entry.getValue().state() == Future.State.SUCCESS) {
                        availableParts.decrementAndGet();
                    }
                    it.remove();
                }
            }

            // Schedule download missing part at the position
            if (currentOffset < globalLength) {
                doScheduleDownload(currentOffset);
            }
            // The part at the new position is scheduled right away so the next read finds it in
            // parts.
            return this;
        }
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() {
        // Closing twice is a no-op.
        if (!open) {
            return;
        }

        stats.markEndUsage();
        open = false;
        // Only an owned executor is shut down, interrupting running downloads.
        if(null != executorService && owningExecutor) {
            executorService.shutdownNow();
        }
        synchronized (scheduleLock) {
            offsetsToDownload = LongStream.empty().iterator();
            parts.values().forEach(f -> f.cancel(true));
        }
        bufferQueue.clear();
        parts.clear();
        currentPart = null;

        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine(String.format(
                    "The read method waited %dms for the data of %.2fMB to be downloaded (%s). The maximum number of pending prefetched parts was %d (the limit is %d)",
                    stats.getWaitingTimeMs(),
                    (float) path.getLength() / (1024f * 1024f),
                    label,
                    stats.maxFetchedParts,
                    prefetchedPartsLimit));
            LOG.fine("Stats for " + this.path + ": " + this.stats);
        }
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        if (!open)
            throw new ClosedChannelException();

        stats.startRead();
        try {
            return doRead(dst);
        } finally {
            stats.endRead();
        }
    }

    /** @see #read(ByteBuffer) */
    protected int doRead(ByteBuffer dst) {
        int read = 0;
        // Copies across part boundaries until dst is full or the end of the object is reached.
        while (dst.remaining() > 0 && position() < size()) {
            final ByteBuffer cPart = getCurrentPart();
            // A null part ends the read with -1.
            if (cPart == null)
                return -1;

            final int prevLimit = cPart.limit();
            final int prevRemaining = cPart.remaining();
            final int max = Math.min(dst.remaining(), prevRemaining);
            read += max;
            // The part limit is narrowed so put copies no more than dst can take; otherwise put
            // would overflow dst.
            cPart.limit(cPart.position() + max);
            dst.put(cPart);
            currentPosition += max;
            assert cPart.position() == currentPosition;

            // If dst filled before the part was exhausted, the limit is restored and the part
            // stays current for the next read.
            if (max != prevRemaining) {
                cPart.limit(prevLimit);
                break;
            }
            // The current part is fully used
            if (position() < size()) {
                // We will move to the next part start
                cPart.clear();
                bufferQueue.add(cPart);
                currentPart = null;

                // The offset only moves past the last part when bytes remain, so position never
                // exceeds size.
                currentOffset += partLength;
                currentPosition = 0;
            }
        }
        // Returns -1 only at the end with nothing copied in this call; a call that copied the last
        // bytes returns their count first.
        return (position() >= size() && read == 0) ? -1 : read;
    }

    /**
     * Sets {@link #currentPart} and returns this part.
     * Pops {@link #currentPart} from {@link #parts} or wait until it is fully downloaded.
     * Then set the channel position as written in {@link #currentPosition}.
     * <p>
     * Schedules the download of the subsequent parts if {@link #currentPart} is not yet set.
     *
     * @return the downloaded part
     */
    protected ByteBuffer getCurrentPart() {
        ByteBuffer currentPart = this.currentPart;
        if (null == currentPart) {
            // The first download is triggered lazily here when reading starts at offset 0; other
            // offsets were scheduled by position.
            if (currentOffset == 0) {
                scheduleDownload();
            }
            final DownloadResult dR;
            try {
                // A missing future for the current offset fails fast instead of waiting forever.
                final Future<DownloadResult> f = Objects.requireNonNull(
                        parts.get(currentOffset),
                        () -> "No value for part " + currentOffset);

                final long start = System.nanoTime();
                // Blocks until the part is downloaded; a failed task surfaces as
                // ExecutionException.
                dR = f.get();
                final long end = System.nanoTime();

                parts.remove(currentOffset);
                // Records how many finished parts were waiting before this one was taken.
                stats.updateMaxFetchParts(availableParts.getAndDecrement());
                currentPart = dR.data;
                // Restores the inner position, which may be non-zero after a seek into the middle
                // of the part.
                currentPart.position(currentPosition);

                stats.addWaitingTime(TimeUnit.NANOSECONDS.toMicros(end - start));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IxdaRoRuntimeException(label, e);
            } catch (ExecutionException e) {
                throw new IxdaRoRuntimeException("Error while downloading " + label, e);
            }
            this.currentPart = currentPart;

            // Taking a part frees a prefetch slot, so more downloads are scheduled.
            scheduleDownload();
            beforeProcess(dR);
        }
        return currentPart;
    }

    /** Executed on the new current part, right before it is actually used. */
    protected void beforeProcess(DownloadResult r) {
        // Nothing to do by default, override to react differently
    }

    /**
     * Creates a task to download data starting from {@code offset} of length {@code length}.
     */
    protected abstract ADownloadTask createTask(long offset, int length);

    protected abstract class ADownloadTask implements Runnable {

        /** The offset of this part. */
        protected final long offset;

        /** The length of this part in bytes. */
        protected final int length;

        /** The content of this part. */
        protected final DownloadResult result;

        /**
         * Creates a part.
         *
         * @param offset The offset of this part (included from the offset of the object fetched).
         * @param length The length of this part (excluded from the offset).
         */
        protected ADownloadTask(long offset, int length) {
            this.offset = offset;
            this.length = length;
            // The buffer is sized to a full part even for the shorter last part, so reused buffers
            // always fit.
            this.result = new DownloadResult(partLength);
        }

        @Override
        public void run() {
            // Once any task has failed, queued tasks stop without downloading.
            if (taskFailure.get())
                throw new IxdaRoRuntimeException("Stopping task due to earlier failure in the channel: " + label);
            try {
                final long start = System.nanoTime();
                download(result.data);
                final long end = System.nanoTime();
                result.setDownloadTime(TimeUnit.NANOSECONDS.toMillis(end - start));
                afterDownload();
            } catch (Throwable t) {
                // Any failure sets the shared flag; Errors are rethrown unwrapped, other
                // throwables wrapped with the offset and length.
                taskFailure.set(true);
                if (t instanceof Error) {
                    throw t;
                }
                final String msg = String.format(
                        "Error while downloading (offset=%d, length=%d) of %s",
                        offset,
                        length,
                        label);
                throw new IxdaRoRuntimeException(msg, t);
            }
        }

        /** The download itself. */
        protected abstract void download(ByteBuffer buffer);

        protected DownloadResult getResult() {
            return result;
        }

        /** Executed once the downloading is over. */
        protected void afterDownload() {
            // Flips the buffer for reading: limit becomes the number of bytes written.
            result.data.flip();
            // Counted before scheduling so scheduleDownload sees this part as finished rather than
            // still working.
            availableParts.incrementAndGet();
            scheduleDownload();
        }
    }

    /** Calls {@link #doScheduleDownload(long)} to submit new downloads until all the available threads are used. */
    protected void scheduleDownload() {
        stats.markStartUsage();
        synchronized (this.scheduleLock) {
            // Working threads are parts not finished yet; prefetched counts both finished and
            // pending parts.
            long workingThreads = this.parts.size() - availableParts.get(),
                    prefetchedParts = this.parts.size();
            // Stops when offsets run out, all threads are busy, or the prefetch limit is reached.
            while (offsetsToDownload.hasNext() && workingThreads < this.threadCount && prefetchedParts < this.prefetchedPartsLimit) {
                final int prevSize = this.parts.size();
                doScheduleDownload(offsetsToDownload.next());
                final int nextSize = this.parts.size();
                // Counts only parts actually added; an offset already present is skipped without
                // using a slot.
                if (nextSize > prevSize) {
                    workingThreads++;
                    prefetchedParts++;
                }
            }
        }
    }

    /** Schedule the download starting at position {@code offset} unless it is already in progress. */
    protected Future<DownloadResult> doScheduleDownload(long offset) {
        // The last part is shortened to what remains: 20 MB object, offset 16 MB, 8 MB parts gives
        // 4 MB.
        final int downloadLength = (int) Math.min(partLength, globalLength - offset);

        // computeIfAbsent keeps an offset from being submitted twice.
        return parts.computeIfAbsent(offset, o -> {
            final ADownloadTask t = createTask(o, downloadLength);
            return executorService.submit(t, t.getResult());
        });
    }

    /** The downloaded data queue is set once the related download is fully executed. */
    protected class DownloadResult {

        /** The data downloaded within one task. */
        protected final ByteBuffer data;

        /** The time taken by the downloading of the related part. */
        protected volatile long timeMs = Long.MIN_VALUE;

        /** Creates a result having either a reusable buffer or a new one. */
        public DownloadResult(int length) {
            // Try to reuse some memory
            final ByteBuffer bb = bufferQueue.poll();
            if (bb != null) {
                // We did get one, check that the buffer is big enough
                assert bb.capacity() >= length;
                this.data = bb;
            } else {
                // We did not get a buffer, allocate new memory
                this.data = ByteBuffer.allocate(length);
            }
        }

        public ByteBuffer getData() {
            return data;
        }

        /** Access the time spent to download the data. */
        public long getDownloadTime() {
            return timeMs;
        }

        protected void setDownloadTime(long timeMs) {
            this.timeMs = timeMs;
            stats.addDownloadTime(timeMs);
        }
    }

    @Override
    public int write(ByteBuffer src) {
        throw new UnsupportedOperationException("Cannot write");
    }

    @Override
    public SeekableByteChannel truncate(long size) {
        throw new UnsupportedOperationException("Cannot write");
    }
}
