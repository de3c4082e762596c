/*
 * Base for paths to single blobs in one container. It keeps the container client and leaves the
 * blob type to subclasses through getUnderlying and the two upload hooks. Stream uploads create
 * the container first, then pick the known-length or unknown-length hook, and file uploads reuse
 * the stream upload. copyFrom starts a copy on the service from the common fork-join pool, polls
 * the copy status and reports the outcome through the returned future.
 */
package com.ixdaro.cloud.azure.storage.entity.impl;

import com.ixdaro.cloud.azure.storage.entity.IAzureEntityPath;
import com.ixdaro.cloud.azure.storage.impl.BlobUtil;
import com.ixdaro.cloud.entity.ICloudEntity;
import com.ixdaro.cloud.entity.ICloudEntityPath;
import com.ixdaro.cloud.entity.impl.AEntityPath;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.io.MarkableFileInputStream;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.CopyStatusType;
import com.azure.storage.blob.options.BlobBeginCopyOptions;
import com.azure.storage.blob.specialized.BlobClientBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;

public abstract class AAzureBlobPath<B extends BlobClientBase> extends AEntityPath<B> implements IAzureEntityPath<B> {

	/** Container we want to use to load from/to a blob */
	protected final BlobContainerClient container;

	/**
	 * Looks up the container client by name on the service client, and passes the same name to the
	 * superclass as the bucket.
	 */
	protected AAzureBlobPath(BlobServiceClient blobServiceClient, String container, String name) {
		super(name, container);
		this.container = blobServiceClient.getBlobContainerClient(container);
	}

	protected AAzureBlobPath(BlobContainerClient container, String name) {
		super(name, container.getBlobContainerName());
		this.container = container;
	}

	/**
	 * Uploads the content of an {@link InputStream} to this path
	 * 
	 * @param input to upload to this path
	 * @param length the number of bytes to upload. If un-known, pass -1
	 *               For an unknown upload size, the input needs to be markable
	 */
	@Override
	public void upload(InputStream input, final long length) {
		BlobUtil.createContainerIfDoesNotExist(container);
		// Zero counts as a known length, so only negative values such as -1 take the
		// unknown-length path.
		if (length >= 0) {
			uploadWithKnownLength(input, length);
		} else {
			uploadWithUnknownLength(input);
		}
	}

	/**
	 * Uploads a path to this path
	 * 
	 * @param path to upload to this path
	 */
	@Override
	public void upload(Path path) {

		final var file = path.toFile();
		if (!file.exists()) {
			throw new IllegalArgumentException("File does not exist: " + path);
		}
		// The markable wrapper lets a subclass reset and replay the stream, and try-with-resources
		// closes the file whether upload returns or throws.
		try (final InputStream input = new MarkableFileInputStream(new FileInputStream(file))) {
			// file.length() is never negative, so file uploads always take the known-length hook.
			upload(input, file.length());
		} catch (IOException e) {
			throw new IxdaRoRuntimeException("Problem while reading the file " + path, e);
		}
	}

	protected abstract void uploadWithKnownLength(InputStream input, final long length);
	protected abstract void uploadWithUnknownLength(InputStream input);

	protected void assertFileExists(File file) {
		if (!file.exists()) {
			throw new IxdaRoRuntimeException("File does not exist: " + file.getPath());
		}
	}

	@Override
	protected ICloudEntity<B> doGetEntity() {
		return new AzureEntity<B>(getUnderlying());
	}

	@Override
	public boolean exists() {
		return BlobUtil.ifBlobExists(getUnderlying()::exists, false);
	}

	@Override
	public long getLength() {
		return BlobUtil.ifBlobExists(() -> getUnderlying().getProperties().getBlobSize(), -1l);
	}

	@Override
	public Date getLastModifiedTime() {
		return BlobUtil.ifBlobExists(() -> AzureEntity.convertOffsetDate(getUnderlying().getProperties().getLastModified()), (Date) null);
	}

	@Override
	public void delete() {
		BlobUtil.ifBlobExists(getUnderlying()::delete);
	}

	@Override
	public CompletableFuture<ICloudEntityPath<B>> copyFrom(ICloudEntity<B> source) {
		final CompletableFuture<ICloudEntityPath<B>> copiedEntity = new CompletableFuture<>();
		final B sourceUnderlying = source.getUnderlying();
		ForkJoinPool.commonPool().submit(() -> {
			try {
				// Boolean.TRUE.equals treats a null answer as missing; the exception is caught
				// below and passed to the future.
				if (!Boolean.TRUE.equals(sourceUnderlying.exists())) {
					throw new NoSuchElementException("Cannot perform copy because underlying entity does not exist. Source is " + source.getName());
				}
				// The target container must exist before the service can start the copy.
				BlobUtil.createContainerIfDoesNotExist(container);

				final B blobClient = getUnderlying();
				blobClient.beginCopy(new BlobBeginCopyOptions(sourceUnderlying.getBlobUrl()));

				CopyStatusType copyStatus = CopyStatusType.PENDING;
				// Polls until the service reports a status other than PENDING or the caller
				// cancels the future; after a cancel the status is still PENDING, which fails the
				// check below.
				while (copyStatus.equals(CopyStatusType.PENDING) && !copiedEntity.isCancelled()) {
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}
					// update copyStatus
					copyStatus = blobClient.getProperties().getCopyStatus();
				}

				if (!copyStatus.equals(CopyStatusType.SUCCESS)) {
					throw new IxdaRoRuntimeException("Invalid copy from " + source.getName() + ". Status is " + copyStatus);
				}

				// end of the copy successfully
				copiedEntity.complete(this);
			} catch (Exception e) {
				// Keeps the pool thread's interrupt status set when the loop stopped because of an
				// interruption.
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				copiedEntity.completeExceptionally(new IxdaRoRuntimeException(
						"An exception occurred while copying " + source.getName() + " to " + getName(), e));
			}
		});
		return copiedEntity;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [name=" + name + ", container=" + bucket + "]";
	}

}
