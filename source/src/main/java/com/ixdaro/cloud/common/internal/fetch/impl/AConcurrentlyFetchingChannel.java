package com.ixdaro.cloud.common.internal.fetch.impl;

import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;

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
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;
import java.util.stream.LongStream;

import lombok.Getter;

/**
 * A base implementation of a channel that reads parts concurrently.
 *
 * <ul>
 *   <li>Supports {@link #position(long)}, but not {@link #write} and {@link #truncate} methods.
 *   <li>Maintains a set of parts in memory with offsets in the range from {@link #currentOffset}
 *       to {@link #currentOffset} + prefetchedPartsLimit * partLength. To keep the metadata
 *       consistent, use a synchronized block with {@link #scheduleLock} when the {@code parts}
 *       field is updated.
 * </ul>
 */
public abstract class AConcurrentlyFetchingChannel<EntityT extends ICloudEntity>
    implements SeekableByteChannel {

  private static final Logger LOG =
      Logger.getLogger(AConcurrentlyFetchingChannel.class.getName());
  private static final Logger LOGGER =
      SourceLoggerConstants.CLOUD_COMMON_LOGGER;

  @Getter
  protected final long globalLength;
  @Getter
  protected final String label;
  @Getter
  protected final int partLength;
  @Getter
  protected final long partCount;
  protected final int threadCount;
  protected final int prefetchedPartsLimit;
  protected final ExecutorService executorService;
  protected final AtomicBoolean taskFailure = new AtomicBoolean();
  protected final Object scheduleLock = new Object();
  /**
   * It won't have elements for offsets, which are already downloaded ({@link #currentPart} is set)
   */
  protected final Map<Long, Future<DownloadResult>> parts;
  /**
   * The iterator is local to the channel, so we can easier update it when {@link #position(long)}
   * is called
   */
  protected PrimitiveIterator.OfLong offsetsToDownload;
  protected final ICloudEntityPath<EntityT> path;
  /** a number of parts in {@link #parts} which are already downloaded */
  protected AtomicLong availableParts = new AtomicLong();
  /** contains the data for a part whose offset is {@link #currentOffset} */
  protected ByteBuffer currentPart;
  protected boolean open = true;
  protected final FetchStatistics stats = new FetchStatistics();

  /** A queue of discarded buffers which can be reused */
  protected final Queue<ByteBuffer> bufferQueue;

  /**
   * The position's offset. It's equal to the current part's offset. The channel internally reads
   * ahead and downloads several parts in parallel up to {@code currentOffset + partLength *
   * prefetchedPartsLimit}.
   *
   * <p>The downloaded parts are stored in the {@link #parts} map.
   */
  protected long currentOffset;
  protected int currentPosition;

  /**
   * Constructor.
   *
   * @throws IllegalArgumentException if the passed values are inconsistent
   */
  protected AConcurrentlyFetchingChannel(
      final ICloudEntityPath<EntityT> path,
      final CloudFetchingConfig config,
      final ExecutorService executorService
  ) throws IllegalArgumentException {
    this.partLength = config.getPartLength();
    this.label = path.getName();
    this.path = path;
    this.executorService = executorService;
    this.globalLength = path.getLength();
    if (0 == globalLength) {
      this.partCount = 0;
    } else if (globalLength % partLength == 0) {
      this.partCount = globalLength / partLength;
    } else {
      this.partCount = 1 + globalLength / partLength;
    }
    this.parts = new ConcurrentSkipListMap<>();
    this.threadCount = config.getThreads();
    this.bufferQueue = new ConcurrentLinkedQueue<>();
    this.prefetchedPartsLimit = config.getPrefetchedPartsLimit();

    if (prefetchedPartsLimit < threadCount) {
      throw new IllegalArgumentException("nPrefetchedPartsLimit >= nThreads is required");
    }
    this.offsetsToDownload = createOffsetSeq(0);
    this.currentOffset = 0L;
    this.currentPosition = 0;
  }

  private PrimitiveIterator.OfLong createOffsetSeq(final long start) {
    assert (start % partLength == 0);
    return LongStream.iterate(start, l -> l + partLength)
        .limit(partCount)
        .filter(l -> l < globalLength)
        .iterator();
  }

  /**
   * @return statistics of fetching
   */
  public FetchStatistics getStatistics() {
    return stats;
  }

  @Override
  public long size() {
    return globalLength;
  }

  @Override
  public long position() {
    return this.currentOffset + this.currentPosition;
  }

  /**
   * Setting a position within the file.
   *
   * <p>When the new position lies in another part, the current part is released, the pending
   * downloads outside the new prefetch range are cancelled and the download of the new part is
   * scheduled.
   */
  @Override
  public SeekableByteChannel position(final long newPosition) throws IOException {
    synchronized (scheduleLock) {
      final long nReadParts = newPosition / partLength;

      final long previousOffset = currentOffset;
      currentOffset = nReadParts * partLength;
      currentPosition = Math.toIntExact(newPosition % partLength);

      if (previousOffset == currentOffset) {
        if (currentPart != null) {
          // this is necessary for the case when we move the position back
          currentPart.position(currentPosition);
        }
        return this;
      }

      if (currentPart != null) {
        currentPart.clear(); // may be unnecessary
        bufferQueue.add(currentPart);
        currentPart = null;
      }

      offsetsToDownload = createOffsetSeq(currentOffset);
      final long maxOffset = currentOffset + prefetchedPartsLimit * partLength;
      final Iterator<Map.Entry<Long, Future<DownloadResult>>> it = parts.entrySet().iterator();
      while (it.hasNext()) {
        final Map.Entry<Long, Future<DownloadResult>> entry = it.next();
        if (entry.getKey() < currentOffset || entry.getKey() >= maxOffset) {
          // A part that finished downloading was counted as available, so it is uncounted here.
          if (!entry.getValue().cancel(true) && entry.getValue().state() == Future.State.SUCCESS) {
            availableParts.decrementAndGet();
          }
          it.remove();
        }
      }

      if (currentOffset < globalLength) {
        doScheduleDownload(currentOffset);
      }
    }
    return this;
  }

  @Override
  public boolean isOpen() {
    return open;
  }

  @Override
  public void close() {
    if (!open) {
      return;
    }
    stats.markEndUsage();
    this.open = false;

    this.bufferQueue.clear();
    synchronized (scheduleLock) {
      for (final Future<DownloadResult> f : this.parts.values()) {
        f.cancel(true);
      }
      this.parts.clear();
    }
    this.currentPart = null;

    LoggerSwitcher.fine(
        LOG,
        LOGGER,
        () -> String.format(
            "The read method waited %dms for the data of %.2fMB to be downloaded (%s)."
                + " The maximum number of pending prefetched parts was %d (the limit is %d)",
            stats.getWaitingTimeMs(),
            path.getLength() / (1024f * 1024),
            label,
            stats.maxFetchedParts,
            prefetchedPartsLimit
        )
    );
    LoggerSwitcher.fine(LOG, LOGGER, () -> "Stats for " + path + ": " + stats);
  }

  @Override
  public int write(final ByteBuffer src) {
    throw new UnsupportedOperationException("Cannot write");
  }

  @Override
  public SeekableByteChannel truncate(long size) {
    throw new UnsupportedOperationException("Cannot write");
  }

  @Override
  public int read(final ByteBuffer dst) throws IOException {
    if (!open) {
      throw new ClosedChannelException();
    }

    // The time spent inside read is excluded from the consumption time, so that only the time the
    // consumer needs between reads is counted.
    stats.startRead();
    try {
      return doRead(dst);
    } finally {
      stats.endRead();
    }
  }

  protected int doRead(final ByteBuffer dst) {
    int read = 0;
    while (dst.remaining() > 0 && position() < size()) {
      final ByteBuffer cPart = getCurrentPart();
      if (cPart == null) {
        return -1;
      }

      final int prevLimit = cPart.limit();
      final int prevRemaining = cPart.remaining();
      final int max = Math.min(dst.remaining(), prevRemaining);
      read += max;

      cPart.limit(cPart.position() + max);
      dst.put(cPart);

      currentPosition += max;
      assert (cPart.position() == currentPosition);

      if (max != prevRemaining) {
        cPart.limit(prevLimit);
        break;
      }

      if (position() < size()) {
        cPart.clear();
        bufferQueue.add(cPart);
        currentPart = null;

        currentOffset += partLength;
        currentPosition = 0;
      }
    }

    if (position() >= size() && read == 0) {
      return -1;
    }
    return read;
  }

  protected ByteBuffer getCurrentPart() {
    ByteBuffer currentPartSnapshot = currentPart;
    if (null == currentPartSnapshot) {
      if (this.currentOffset == 0) {
        scheduleDownload();
      }
      final DownloadResult dR;
      try {
        final Future<DownloadResult> f = Objects.requireNonNull(
            parts.get(currentOffset), () -> "No value for part " + currentOffset
        );

        final long start = System.nanoTime();
        dR = f.get();
        final long end = System.nanoTime();

        this.parts.remove(currentOffset);
        stats.updateMaxFetchParts(availableParts.getAndDecrement());

        currentPartSnapshot = dR.data;
        currentPartSnapshot.position(currentPosition);
        stats.addWaitingTime(TimeUnit.NANOSECONDS.toMicros(end - start));
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IxdaRoRuntimeException(label, e);
      } catch (ExecutionException e) {
        String msg = "Error while downloading " + label;
        throw new IxdaRoRuntimeException(msg, e);
      }
      currentPart = currentPartSnapshot;
      scheduleDownload();

      beforeProcess(dR);
    }
    return currentPartSnapshot;
  }

  /**
   * A callback to be called when the downloaded task is moved from the downloading {@link #parts}
   * map to the current part.
   *
   * @param r a downloaded part
   */
  protected void beforeProcess(final DownloadResult r) {
    // Implement this method if you need to process a downloaded part before pushing it into buffer.
  }

  protected abstract ADownloadTask createTask(
      final long offset,
      final int length
  );

  protected void scheduleDownload() {
    stats.markStartUsage();

    synchronized (scheduleLock) {
      if (!open) {
        return;
      }
      long workingThreads = parts.size() - availableParts.get();
      long prefetchedParts = parts.size();
      while (
          offsetsToDownload.hasNext()
              && workingThreads < threadCount
              && prefetchedParts < prefetchedPartsLimit
      ) {
        final int prevSize = parts.size();
        doScheduleDownload(offsetsToDownload.next());
        final int nextSize = parts.size();

        if (nextSize > prevSize) {
          workingThreads += 1;
          prefetchedParts += 1;
        }
      }
    }
  }

  /**
   * Downloads the data into the {@link #parts} map, only if there's no task for the corresponding
   * offset yet.
   *
   * <p>The {@link #scheduleLock} MUST be acquired for the {@link #parts} map to prevent concurrent
   * updates, which results in data corruption.
   */
  protected Future<DownloadResult> doScheduleDownload(final long offset) {
    final int downloadLength = (int) Math.min(partLength, globalLength - offset);

    return (parts.computeIfAbsent(offset, o -> {
          final ADownloadTask t = createTask(o, downloadLength);
          return executorService.submit(t, t.getResult());
        }
    ));
  }

  public class DownloadResult {

    protected final ByteBuffer data;

    protected volatile long timeMs = Long.MIN_VALUE;

    public DownloadResult(final int length) {
      final ByteBuffer bb = bufferQueue.poll();
      if (bb != null) {
        if (bb.capacity() < length) {
          throw new IxdaRoRuntimeException("Buffer capacity is too small.");
        }
        data = bb;
      } else {
        data = ByteBuffer.allocate(length);
      }
    }

    public ByteBuffer getData() {
      return data;
    }

    public long getDownloadTime() {
      return timeMs;
    }

    protected void setDownloadTime(final long timeMs) {
      this.timeMs = timeMs;
      stats.addDownloadTime(timeMs);
    }
  }

  protected abstract class ADownloadTask implements Runnable {

    protected final long offset;
    protected final int length;
    protected final DownloadResult result;

    protected ADownloadTask(
        final long offset,
        final int length
    ) {
      this.offset = offset;
      this.length = length;
      this.result = new DownloadResult(partLength);
    }

    @Override
    public void run() {
      if (taskFailure.get()) {
        throw new IxdaRoRuntimeException(
            "Stopping task due to earlier failure in the channel: " + label
        );
      }

      try {
        final long start = System.nanoTime();
        download(result.data);
        final long end = System.nanoTime();

        result.setDownloadTime(TimeUnit.NANOSECONDS.toMillis(end - start));

        afterDownload();
      } catch (final Throwable t) {
        taskFailure.set(true);

        if (t instanceof Error) {
          throw t;
        }

        final String msg = String.format(
            "Error while downloading (offset=%d, length=%d) of %s",
            offset,
            length,
            label
        );
        throw new IxdaRoRuntimeException(msg, t);
      }
    }

    /**
     * @param data the buffer the downloaded data is put into
     */
    protected abstract void download(ByteBuffer data);

    protected DownloadResult getResult() {
      return result;
    }

    protected void afterDownload() {
      this.result.data.flip();
      availableParts.incrementAndGet();
      scheduleDownload();
    }
  }
}
