package com.ixdaro.cloud.azure.api.storage.entity.impl;

import com.ixdaro.cloud.azure.api.storage.entity.AzureEntity;
import com.ixdaro.cloud.azure.api.storage.entity.IAzureEntity;
import com.ixdaro.cloud.azure.private_.BlobUtil;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.api.entity.impl.AEntityPath;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.io.MarkableFileInputStream;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.CopyStatusType;
import com.azure.storage.blob.options.BlobBeginCopyOptions;
import com.azure.storage.blob.specialized.BlobClientBase;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;

import lombok.Getter;

/**
 * Abstract base class for Azure blob paths.
 */
@Getter
public abstract class AAzureBlobPath extends AEntityPath<IAzureEntity> implements ICloudEntityPath<IAzureEntity> {

	/**
	 * The container where the object resides.
	 */
	protected final BlobContainerClient container;

	/**
	 * Creates a blob path object.
	 *
	 * @param blobServiceClient the parent blob service client
	 * @param container the container name
	 * @param name the blob name
	 */
	protected AAzureBlobPath(final BlobServiceClient blobServiceClient, final String container, final String name) {
		super(name, container);
		this.container = blobServiceClient.getBlobContainerClient(container);
	}

	/**
	 * Creates a blob path object.
	 *
	 * @param containerClient the parent container client
	 * @param name the blob name
	 */
	protected AAzureBlobPath(final BlobContainerClient containerClient, final String name) {
		super(name, containerClient.getBlobContainerName());
		this.container = containerClient;
	}

	/**
	 * @return the underlying client of this type of blobs
	 */
	public abstract BlobClientBase getUnderlying();

	/**
	 * Uploads content located in an {@link InputStream} to a blob, creating the container if needed.
	 *
	 * @param input the input stream of the new content
	 * @param length the total length of the InputStream
	 */
	@Override
	public void upload(final InputStream input, final long length) {
		BlobUtil.createContainerIfDoesNotExist(this.container);
		uploadWithKnownLength(input, length);
	}

	/**
	 * Uploads the contents of a file to the blob at this path.
	 *
	 * @param path the path of the file to upload
	 */
	@Override
	public void upload(final Path path) {
		final File file = path.toFile();
		if (!file.exists()) {
			throw new IllegalArgumentException("File does not exist: " + path);
		}
		try (final InputStream input = new MarkableFileInputStream(new FileInputStream(file))) {
			upload(input, file.length());
		} catch (IOException e) {
			throw new IxdaRoRuntimeException("Problem while reading the file " + path, e);
		}
	}

	/**
	 * Uploads content located in an {@link InputStream} to a blob. Should be used when {@code length} is known in
	 * advance, otherwise use {@link #uploadWithUnknownLength(InputStream)}.
	 *
	 * @param input the input stream of the new content.
	 * @param length the total length of the InputStream
	 */
	@Deprecated(since = "6.1.16", forRemoval = true)
	protected void uploadWithKnownLength(final InputStream input, final long length) {
		uploadWithUnknownLength(input);
	}

	/**
	 * Uploads content located in an {@link InputStream} to a blob. Should be used when {@code length} is not yet
	 * known.
	 *
	 * @param input the input stream of the new content
	 */
	@Deprecated(since = "6.1.16", forRemoval = true)
	protected abstract void uploadWithUnknownLength(InputStream input);

	/**
	 * Throws an {@link IxdaRoRuntimeException} if the {@link File} does not exist.
	 *
	 * @param file the file
	 */
	protected void assertFileExists(final File file) {
		if (!file.exists()) {
			throw new IxdaRoRuntimeException("File does not exist: " + file.getPath());
		}
	}

	@Override
	protected IAzureEntity doGetEntity() {
		return new AzureEntity<>(getUnderlying());
	}

	@Override
	public boolean exists() {
		return BlobUtil.ifBlobExists(getUnderlying()::exists, false);
	}

	@Override
	public long getLength() {
		return BlobUtil.ifBlobExists(() -> getUnderlying().getProperties().getBlobSize(), -1L);
	}

	@Override
	@Nullable
	public Date getLastModifiedTime() {
		return BlobUtil.ifBlobExists(
				() -> AzureEntity.convertOffsetDate(getUnderlying().getProperties().getLastModified()),
				(Date) null);
	}

	@Override
	public void delete() {
		BlobUtil.ifBlobExists(getUnderlying()::delete);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The copy is started on the common fork-join pool, which then polls the copy status until it is not
	 * {@link CopyStatusType#PENDING} anymore or the returned {@link CompletableFuture} is cancelled. The future
	 * completes with this path on success, or exceptionally if the source does not exist or the copy fails.
	 */
	@Override
	public CompletableFuture<ICloudEntityPath<IAzureEntity>> copyFrom(final IAzureEntity source) {
		final CompletableFuture<ICloudEntityPath<IAzureEntity>> copiedEntity = new CompletableFuture<>();
		BlobClientBase sourceUnderlying = source.getUnderlying();

		ForkJoinPool.commonPool().submit(() -> {
			try {
				if (!Boolean.TRUE.equals(sourceUnderlying.exists())) {
					throw new NoSuchElementException("Cannot perform copy because underlying entity does not exist. Source is " + source.getName());
				}

				BlobUtil.createContainerIfDoesNotExist(this.container);

				final var blobClient = getUnderlying();
				blobClient.beginCopy(new BlobBeginCopyOptions(sourceUnderlying.getBlobUrl()));

				// wait for copy completion
				CopyStatusType copyStatus = CopyStatusType.PENDING;
				while (copyStatus == CopyStatusType.PENDING && !copiedEntity.isCancelled()) {
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}
					copyStatus = blobClient.getProperties().getCopyStatus();
				}
				if (copyStatus != CopyStatusType.SUCCESS) {
					throw new IxdaRoRuntimeException("Invalid copy from " + source.getName() + ". Status is " + copyStatus);
				}
				copiedEntity.complete(this);
			} catch (Exception e) {
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				copiedEntity.completeExceptionally(new IxdaRoRuntimeException(
						"An exception occurred while copying " + source.getName() + " to " + getName(),
						e
				));
			}
		});

		return copiedEntity;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [name=" + this.name + ", container=" + this.bucket + "]";
	}
}
