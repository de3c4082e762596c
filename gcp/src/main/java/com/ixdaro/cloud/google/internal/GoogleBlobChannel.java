package com.ixdaro.cloud.google.internal;

import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.internal.fetch.impl.AConcurrentlyFetchingChannel;
import com.ixdaro.cloud.google.api.storage.GoogleEntity;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.google.cloud.ReadChannel;
import com.google.cloud.storage.Blob;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;

/**
 * Reads data from google blobs with concurrent requests.
 *
 */
public class GoogleBlobChannel extends AConcurrentlyFetchingChannel<GoogleEntity> {

	public GoogleBlobChannel(ICloudEntityPath<GoogleEntity> path, CloudFetchingConfig config) {
		super(path, config, null);
	}

	/**
	 * Creates a {@link GoogleBlobChannel} with a custom {@link ExecutorService}. Handle with care.
	 *
	 * @param path the path of the blob to read
	 * @param config the fetching configuration
	 * @param executor the executor running the downloads
	 */
	public GoogleBlobChannel(ICloudEntityPath<GoogleEntity> path, CloudFetchingConfig config, ExecutorService executor) {
		super(path, config, executor);
	}

	@Override
	protected ADownloadTask createTask(long offset, int length) {
		return new GoogleDownloadTask(offset, length);
	}

	/**
	 * Each task opens its own reader so concurrent ranges do not share a position.
	 */
	protected class GoogleDownloadTask extends ADownloadTask {

		public GoogleDownloadTask(final long offset, final int length) {
			super(offset, length);
		}

		@Override
		public void download(final ByteBuffer dst) {
			try {
				final Blob blob = path.toEntity().getUnderlying();
				try (final ReadChannel reader = blob.reader()) {
					reader.seek(this.offset);

					// Read until the end of the blob or until the buffer is full
					while (reader.read(dst) > -1 && dst.remaining() > 0);
				}

				// A short read, for example the blob shrank after the ranges were computed, is
				// reported as an error instead of returning partial data.
				if (length != dst.position()) {
					throw new IllegalStateException("Issue while downloading " + label + ": read= " + dst.position() + " , expected= " + length);
				}
			} catch (final Exception e) {
				throw new IxdaRoRuntimeException(e);
			}

		}
	}

}
