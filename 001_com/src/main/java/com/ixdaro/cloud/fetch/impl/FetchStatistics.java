package com.ixdaro.cloud.fetch.impl;

import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;

/** The statistics summarizing the downloading related to a channel */
class FetchStatistics {

    /** The maximum number of pending prefetched parts (fully downloaded but not used) at a given time. */
    protected long maxFetchedParts;

    /**
     * Time spent uselessly in microseconds because the read method
     * wanted to write data in the target buffer while it had not been
     * downloaded yet.
     */
    protected long waitingTime = 0;

    /** Time spent downloading on the file in milliseconds. */
    protected final LongAdder downloadTime = new LongAdder();

    /** The instant at which a reader first asks for some data. */
    protected final AtomicReference<Instant> startTime = new AtomicReference<>(null);

    /** The instant at which a reader closes the channel. */
    protected final AtomicReference<Instant> endTime = new AtomicReference<>(null);

    /**
     * Time spent reading the data.
     */
    protected long consumptionTime = 0;

    /** Constructor */
    protected FetchStatistics() {
        // -1 marks that no part has been taken yet.
        this.maxFetchedParts = -1;
    }

    /**
     * Adds {@code time} microseconds to {@linkplain #waitingTime}.
     *
     * @param time the time in microseconds that a process has waited for data to be downloaded.
     */
    protected void addWaitingTime(long time) {
        // Not synchronized; called only by the reading thread in getCurrentPart.
        this.waitingTime += time;
    }

    /**
     * @return time spent uselessly in milliseconds because the read method wanted to write data
     *         in the target buffer while it had not been downloaded yet.
     */
    protected long getWaitingTimeMs() {
        return TimeUnit.MICROSECONDS.toMillis(waitingTime);
    }

    /** Sets the largest number of fully downloaded parts that have not been used yet. */
    protected void updateMaxFetchParts(long fetchedParts) {
        // Keeps the largest value seen.
        maxFetchedParts = Math.max(fetchedParts, maxFetchedParts);
    }

    /** Adds the downloading time of the current part to {@link #downloadTime}. */
    public void addDownloadTime(long timeMs) {
        downloadTime.add(timeMs);
    }

    /** Sets {@link #startTime} if not set. */
    protected void markStartUsage() {
        // Only the first call sets the start instant, even from several threads.
        this.startTime.updateAndGet(value -> {
            if(value == null) {
                return Instant.now();
            }
            return value;
        });
    }

    /** Sets {@link #endTime} if not set. */
    protected void markEndUsage() {
        // Adds the current time, balancing the subtractions made by endRead.
        consumptionTime += System.nanoTime();
        this.endTime.updateAndGet(value -> {
            if(value == null) {
                return Instant.now();
            }
            return value;
        });
    }

    /** Fills {@link #consumptionTime} in. */
    protected void startRead() {
        // Reads before usage has started leave the total unchanged here, while endRead still
        // subtracts the current time.
        if(startTime.get() != null) {
            consumptionTime += System.nanoTime();
        }
    }

    /** Fills {@link #consumptionTime} in. */
    protected void endRead() {
        // Subtracts the end time of each read; startRead adds the start time, so each tracked read
        // contributes minus its duration.
        consumptionTime -= System.nanoTime();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{ " +
                "maxFetchedParts=" + maxFetchedParts +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", downloadTime(ms)=" + downloadTime.longValue() +
                ", waitingTime(ms)=" + getWaitingTimeMs() +
                ", consumptionTime(ms)=" + TimeUnit.NANOSECONDS.toMillis(consumptionTime) + '}';
    }
}
