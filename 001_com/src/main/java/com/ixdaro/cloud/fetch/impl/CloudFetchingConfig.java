package com.ixdaro.cloud.fetch.impl;

/** Config of the fetching of a cloud entity. */
public class CloudFetchingConfig {

    /** The threads number */
    protected int threadCount;

    /** The absolute limit on the number of fetched parts not used yet */
    protected int prefetchedPartsLimit;

    /** The standard length in bytes of a part */
    protected int partLength;

    /**
     * @param threadCount the number of threads the default config will use to fetch the entity parts.
     */
    public CloudFetchingConfig(int threadCount) {
        // Defaults to 8 MB parts and a prefetch limit of 1000 minus the threads, floored at 0;
        // from 501 threads on, the limit falls below the thread count and the channel constructor
        // rejects it.
        this(threadCount, Math.max(1000 - threadCount, 0), 8 * 1024 * 1024);
    }

    /**
     * @param threadCount           The number of Threads the channel uses to read the data
     *
     * @param prefetchedPartsLimit  The maximum number of parts fetched or being fetched but not used yet
     * @param partLength            The standard length in bytes of a part
     */
    public CloudFetchingConfig(int threadCount, int prefetchedPartsLimit, int partLength) {
        // Only the constructor checks the thread count; the setters take any value, so checks are
        // left to the channel constructor.
        if (threadCount <= 0) {
            throw new IllegalArgumentException("nThreads");
        }
        this.threadCount = threadCount;
        this.prefetchedPartsLimit = prefetchedPartsLimit;
        this.partLength = partLength;
    }

    /** @return the threads number */
    public int getThreads() {
        return threadCount;
    }

    /** Sets the threads number */
    public void setThreads(int threadCount) {
        this.threadCount = threadCount;
    }

    /** @return the absolute limit on the number of fetched parts not used yet. */
    public int getPrefetchedPartsLimit() {
        return prefetchedPartsLimit;
    }

    /** Sets the absolute limit on the number of fetched parts not used yet. */
    public void setPrefetchedPartsLimit(int prefetchedPartsLimit) {
        this.prefetchedPartsLimit = prefetchedPartsLimit;
    }

    /** @return the standard length in bytes of a part. */
    public int getPartLength() {
        return partLength;
    }

    /** Sets the standard length in bytes of a part. */
    public void setPartLength(int partLength) {
        this.partLength = partLength;
    }
    
}
