package com.ixdaro.cloud.azure.internal;

import com.ixdaro.cloud.azure.api.storage.entity.IAzureEntity;
import com.ixdaro.cloud.azure.api.storage.entity.impl.AzureEncryptedBlobPath;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.internal.fetch.impl.AConcurrentlyFetchingChannel;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.internal.io.ByteBufferOutputStream;
import com.azure.storage.blob.models.BlobDownloadResponse;
import com.azure.storage.blob.models.BlobRange;
import com.azure.storage.blob.specialized.BlobClientBase;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class implement an {@link ICloudStorageChannel} used to read an Azure Blob.
 * It fetch chunks of a blob by concurrently sending multiple queries to the cloud storage on its own thread-pool.
 * The max concurrency and the size of chunks must be provided.
 * Chunks will be fetched only from the time that data are actually required :
 * - Chunks are not pre-fetched,
 * - Chunks necessary to answer the {@link ICloudStorageChannel#read(ByteBuffer)} calls are fetched on demand.
 */
public class AzureBlobChannel extends AConcurrentlyFetchingChannel<IAzureEntity> {

	protected static final int DEFAULT_MAX_RETRY = 5;
	protected static final int DEFAULT_DELAY_RETRY = 200;
	protected static final int ENCRYPTION_MAX_PADDING_BYTE_SIZE = 16;

	protected volatile Long lastPartSizeWithoutPadding = null;

	public AzureBlobChannel(final ICloudEntityPath<IAzureEntity> path,
							final CloudFetchingConfig config) {
		super(path, config, null);
		validatePartSizeIsLargerThanMaxPadding(path);
	}

	public AzureBlobChannel(final ICloudEntityPath<IAzureEntity> path,
							final CloudFetchingConfig config,
							final ExecutorService executorService) {
		super(path, config, executorService);
		validatePartSizeIsLargerThanMaxPadding(path);
	}

	protected void validatePartSizeIsLargerThanMaxPadding(final ICloudEntityPath<IAzureEntity> path) {
		if (isPathEncrypted(path) && this.partLength < ENCRYPTION_MAX_PADDING_BYTE_SIZE) {
			throw new IllegalStateException("the path " + path + " is encrypted: part length must be greater than " + ENCRYPTION_MAX_PADDING_BYTE_SIZE);
		}
	}

	protected boolean isPathEncrypted(final ICloudEntityPath<IAzureEntity> path) {
		return path instanceof AzureEncryptedBlobPath;
	}

	@Override
	protected AzureDownloadTask createTask(final long offset, final int length) {
		return new AzureDownloadTask(offset, length);
	}

	@Override
	public long size() {
		if (lastPartSizeWithoutPadding == null) {
			// We assume we are not at the last part so the size calculus is valid
			// We also assume that the encrypted file is larger than a part so the case where we would already known its size is not relevant here
			return super.size();
		} else {
			return this.partLength * (this.partCount - 1L) + lastPartSizeWithoutPadding;
		}
	}

	protected class AzureDownloadTask extends ADownloadTask {

		protected static final String CONTENT_RANGE_HEADER_REGEX =  "^(.+) ([0-9]+)-([0-9]+)/([0-9]+)$";

		protected final Pattern contentRangePattern = Pattern.compile(CONTENT_RANGE_HEADER_REGEX);

		public AzureDownloadTask(final long offset, final int length) {
			super(offset, length);
		}

		@Override
		public void download(final ByteBuffer dst) {
			try {
				final BlobClientBase blob = path.toEntity().getUnderlying();
				final int initialPosition = dst.position();
				final ByteBufferOutputStream buffer = new ByteBufferOutputStream(dst);
				final BlobRange range = new BlobRange(this.offset, (long) this.length);
				long totalRetrievedBytes = tryPerformDownload(buffer, blob, range);

				if (this.length != totalRetrievedBytes) {
					final int maxRetries = PropertyRegistry.getInteger(IxdaRoProperty.AZURE_CLOUD_SOURCE_MAX_RETRIES, DEFAULT_MAX_RETRY);
					final long retryDelayMs = PropertyRegistry.getLong(IxdaRoProperty.AZURE_CLOUD_SOURCE_RETRY_DELAY, DEFAULT_DELAY_RETRY);
					int retryCounter = 0;
					do {
						Thread.sleep(retryDelayMs);
						dst.position(initialPosition);
						totalRetrievedBytes = tryPerformDownload(buffer, blob, range);
						retryCounter++;
					} while (this.length != totalRetrievedBytes && retryCounter < maxRetries);

					if (this.length != totalRetrievedBytes) {
						throw new IllegalStateException("Issue while downloading " + label + " after " + retryCounter + " retries: read=" + totalRetrievedBytes + " , expected=" + this.length);
					}
				}

				// When decrypting we need to check the actual amount of bytes read from the buffer,
				// as we do not have the information given by Azure
				final int effectivelyReadBytes = dst.position() - initialPosition;
				if (totalRetrievedBytes != effectivelyReadBytes) {
					lastPartSizeWithoutPadding = (long) effectivelyReadBytes;
				}
			} catch (final Exception e) {
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				throw new IxdaRoRuntimeException("Failed to download underlying blob: offset=" + this.offset + " length=" + this.length, e);
			}
		}

		protected long tryPerformDownload(final OutputStream out, final BlobClientBase client, final BlobRange range) {
			final BlobDownloadResponse response = client.downloadWithResponse(out, range, null, null, false, null, null);
			final long fetched = this.parseRangeUpperBound(response.getDeserializedHeaders().getContentRange()) - this.offset + 1;
			return Math.min(fetched, this.length);
		}

		protected long parseRangeUpperBound(final String contentRange) {
			final Matcher matcher = this.contentRangePattern.matcher(contentRange);
			if (matcher.matches()) {
				return Long.parseLong(matcher.group(3));
			}
			throw new IllegalStateException("content range " + contentRange + " did not match the expected pattern");
		}
	}
}
