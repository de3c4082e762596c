package com.ixdaro.cloud.common.api;

import com.ixdaro.tech.numalib.api.PlatformUtil;

import lombok.Getter;

/**
 * The configuration for parsing data from the cloud.
 *
 */
public final class CloudFetchingConfig {

	/**
	 * The number of threads that are used to download from the cloud.
	 */
	private int threadCount;
	/**
	 * The number of parts of the file the downloader threads should be at most ahead of the parsing
	 * thread. See {@link ICloudDirectoryWatcher#getPrefetchedPartsLimit()}.
	 */
	@Getter
	private int prefetchedPartsLimit;
	/**
	 * The length of the chunks used to download from the cloud.
	 */
	@Getter
	private int partLength;

	/**
	 * The default number of threads that are used to download from the cloud.
	 *
	 * @deprecated use {@link #getDefaultDownloadThreads()}, because it does not count the core count at class initialization time.
	 */
	@Deprecated(since = "6.1.14", forRemoval = true)
	public static final int DEFAULT_DOWNLOAD_THREADS = getDefaultDownloadThreads();

	/**
	 * The default length of a single part in bytes.
	 */
	public static final int DEFAULT_PART_LENGTH = 8 * 1024 * 1024;

	/**
	 * Builds a new configuration with the suggested part-length of {@value #DEFAULT_PART_LENGTH} bytes
	 * and a prefetched parts limit of 1000 minus the thread count, or zero if that amount is less than
	 * zero (see {@link ICloudDirectoryWatcher#getPrefetchedPartsLimit()}).
	 *
	 * @param threadCount the number of threads
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public CloudFetchingConfig(final int threadCount) {
		// Derives the default prefetch limit from the thread count, floored at zero. For example,
		// 12 threads give 988 and 1200 threads give 0. The delegated constructor still rejects a
		// non-positive thread count.
		this(threadCount, Math.max(1000 - threadCount, 0), DEFAULT_PART_LENGTH);
	}

	/**
	 * Builds a new configuration
	 *
	 * @param threadCount the number of threads
	 * @param prefetchedPartsLimit see {@link ICloudDirectoryWatcher#getPrefetchedPartsLimit()}
	 * @param partLength the length of the chunks in bytes
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public CloudFetchingConfig(final int threadCount, final int prefetchedPartsLimit, final int partLength) {
		// Only the thread count is checked. The prefetch limit and part length are stored as
		// given.
		if(threadCount <= 0) {
			throw new IllegalArgumentException("The number of download threads must be strictly positive.");
		}
		this.threadCount = threadCount;
		this.prefetchedPartsLimit = prefetchedPartsLimit;
		this.partLength = partLength;
	}

	/**
	 * @return the default amount of download threads, based on the current platform
	 */
	public static int getDefaultDownloadThreads() {
		// Math.round rounds halves up. So 8 processors give 12, 5 processors give 8 (from 7.5),
		// and 1 processor gives 2. With at least one processor the result is positive and passes
		// the constructor check.
		return (int) Math.round(1.5 * PlatformUtil.getProcessorCount());
	}

	/**
	 * @return a new builder for <code>CloudFetchingConfig</code>
	 */
	public static CloudFetchingConfigBuilder builder() {
		return new CloudFetchingConfigBuilder();
	}

	/**
	 * Returns the number of threads that are used to download from the cloud. The default is
	 * <code>1.5 * </code>{@link PlatformUtil#getProcessorCount()}.
	 *
	 * @return the number of threads
	 */
	public int getThreads() {
		return threadCount;
	}

	/**
	 * Sets number of threads that are used to download from the cloud. The default is
	 * <code>1.5 * </code>{@link PlatformUtil#getProcessorCount()}.
	 *
	 * @param threadCount the number of threads
	 * @deprecated Please instantiate a <code>CloudFetchingConfig</code> with the builder.
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public void setThreads(final int threadCount) {
		// The prefetch limit is not recomputed from the new count, so it keeps whatever value the
		// constructor derived.
		this.threadCount = threadCount;
	}

	/**
	 * Sets number of parts of the file the downloader threads should be at most ahead of the parsing
	 * thread. See {@link ICloudDirectoryWatcher#getPrefetchedPartsLimit()}. The default is
	 * '1000 - # download threads' or zero, if that amount is less than zero.
	 *
	 * @param prefetchedPartsLimit the upper limit to the number of downloaded file parts that are
	 *                             stored locally.
	 * @deprecated Please instantiate a <code>CloudFetchingConfig</code> with the builder.
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public void setPrefetchedPartsLimit(final int prefetchedPartsLimit) {
		this.prefetchedPartsLimit = prefetchedPartsLimit;
	}

	/**
	 * Sets the length of the chunks used to download from the cloud. The default is {@value #DEFAULT_PART_LENGTH}.
	 *
	 * @param partLength the length of the chunks in bytes
	 * @deprecated Please instantiate a <code>CloudFetchingConfig</code> with the builder.
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public void setPartLength(final int partLength) {
		this.partLength = partLength;
	}

	/**
	 * Builds a new default fetching configuration.
	 */
	public static final class CloudFetchingConfigBuilder {
		/**
		 * Marker for a prefetched parts limit that was not set explicitly.
		 */
		private static final int NOT_SET = -1;
		/**
		 * The number of threads that are used to download from the cloud.
		 */
		private int threadCount;
		/**
		 * The number of parts of the file the downloader threads should be at most ahead of the parsing
		 * thread. See {@link ICloudDirectoryWatcher#getPrefetchedPartsLimit()}.
		 */
		private int prefetchedPartsLimit;
		/**
		 * The length of the chunks used to download from the cloud.
		 */
		private int partLength;

		/** Default constructor */
		public CloudFetchingConfigBuilder() {
			// Computed each time a builder is created rather than once at class initialization, so
			// it uses the processor count at that moment.
			threadCount = CloudFetchingConfig.getDefaultDownloadThreads();
			// The sentinel defers the default until build(), so the limit follows the final thread
			// count whatever order the setters are called in.
			prefetchedPartsLimit = NOT_SET;
			partLength = DEFAULT_PART_LENGTH;
		}

		/**
		 * Sets the number of threads that are used to download from the cloud. Defaults to
		 * <code>1.5 *</code> {@link PlatformUtil#getProcessorCount()}.
		 *
		 * @param threadCount the number of threads
		 * @return the builder itself
		 */
		public CloudFetchingConfigBuilder downloadThreadCount(final int threadCount) {
			this.threadCount = threadCount;
			return this;
		}

		/**
		 * Sets the number of parts of the file the downloader threads should be at most ahead of the
		 * parsing thread. See {@link ICloudDirectoryWatcher#getPrefetchedPartsLimit()}. Defaults to
		 * '1000 - # download threads' or zero if that amount is less than zero.
		 *
		 * @param prefetchedPartsLimit the upper limit to the number of downloaded file parts that are
		 *                             stored locally.
		 * @return the builder itself
		 */
		public CloudFetchingConfigBuilder prefetchedPartsLimit(final int prefetchedPartsLimit) {
			this.prefetchedPartsLimit = prefetchedPartsLimit;
			return this;
		}

		/**
		 * Sets the length of the chunks used to download from the cloud.
		 *
		 * @param partLength the length of the chunks in bytes. Defaults to
		 *                   {@value CloudFetchingConfig#DEFAULT_PART_LENGTH}
		 * @return the builder itself
		 */
		public CloudFetchingConfigBuilder partLength(final int partLength) {
			this.partLength = partLength;
			return this;
		}

		/**
		 * @return the built config
		 */
		@SuppressWarnings("deprecation")
		public CloudFetchingConfig build() {
			// An explicit -1 from the caller cannot be told apart from an unset value, so it also
			// gets the derived default.
			int limit = prefetchedPartsLimit;
			if (limit == NOT_SET) {
				// Uses the thread count as it stands at build time. For example,
				// downloadThreadCount(50) gives a limit of 950.
				limit = Math.max(1000 - threadCount, 0);
			}
			// Throws IllegalArgumentException here if the thread count is zero or negative.
			return new CloudFetchingConfig(threadCount, limit, partLength);
		}
	}
}
