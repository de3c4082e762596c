package com.ixdaro.cloud.common.internal.fetch.impl;

import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;

import lombok.Getter;

/**
 * A POJO for keeping fetching-related statistics.
 */
public class FetchStatistics {

  @Getter
  protected long waitingTime = 0;
  @Getter
  protected long maxFetchedParts = -1;
  protected final LongAdder downloadTime = new LongAdder();

  /**
   * The time of the first call to the {@link AConcurrentlyFetchingChannel}, i.e. the moment when
   * the downloading starts
   */
  protected final AtomicReference<Instant> startTime = new AtomicReference<>(null);
  /**
   * The time of closing the {@link AConcurrentlyFetchingChannel}, i.e. the moment when the data is
   * no longer needed
   */
  protected final AtomicReference<Instant> endTime = new AtomicReference<>(null);
  /**
   * The time the files consumers (queries) need for processing the data. It corresponds to the time
   * between consuming different parts with the {@code read} method.
   */
  protected long consumptionTime = 0;

  protected void addWaitingTime(final long time) {
    this.waitingTime += time;
  }

  protected long getWaitingTimeMs() {
    return TimeUnit.MICROSECONDS.toMillis(waitingTime);
  }

  protected void updateMaxFetchParts(final long fetchedParts) {
    this.maxFetchedParts = Math.max(fetchedParts, maxFetchedParts);
  }

  public void addDownloadTime(final long timeMs) {
    downloadTime.add(timeMs);
  }

  protected void markStartUsage() {
    startTime.updateAndGet(value -> value == null ? Instant.now() : value);
  }

  protected void markEndUsage() {
    consumptionTime += System.nanoTime();
    endTime.updateAndGet(value -> value == null ? Instant.now() : value);
  }

  protected void startRead() {
    if (startTime.get() != null) {
      consumptionTime += System.nanoTime();
    }
  }

  protected void endRead() {
    consumptionTime -= System.nanoTime();
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + "{" +
        " maxFetchedParts=" + maxFetchedParts +
        ", startTime=" + startTime +
        ", endTime=" + endTime +
        ", downloadTime(ms)=" + downloadTime.longValue() +
        ", waitingTime(ms)=" + getWaitingTimeMs() +
        ", consumptionTime(ms)=" + TimeUnit.NANOSECONDS.toMillis(consumptionTime) +
        '}';
  }
}
