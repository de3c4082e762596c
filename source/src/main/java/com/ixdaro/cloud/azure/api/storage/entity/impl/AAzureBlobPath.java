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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;

/**
 * Blob Path.
 *
 */
public abstract class AAzureBlobPath extends AEntityPath<IAzureEntity>
    implements ICloudEntityPath<IAzureEntity> {

  /** Wrapped client for the container. */
  protected final BlobContainerClient container;

  /**
   * Constructor.
   *
   * @param blobServiceClient the client for the Storage service
   * @param container the name of the container holding the blob
   * @param name the full name of the blob
   */
  protected AAzureBlobPath(
      final BlobServiceClient blobServiceClient, final String container, final String name) {
    super(name, container);
    // The container client is derived from the service client, and the bucket is the container
    // name.
    this.container = blobServiceClient.getBlobContainerClient(container);
  }

  /**
   * Constructor.
   *
   * @param containerClient the client for the container holding the blob
   * @param name the full name of the blob
   */
  protected AAzureBlobPath(final BlobContainerClient containerClient, final String name) {
    // The bucket is taken from the client's own container name, so both constructors keep bucket
    // and client consistent.
    super(name, containerClient.getBlobContainerName());
    this.container = containerClient;
  }

  /**
   * Gives the wrapped representation of this path.
   *
   * @return the wrapped entity
   */
  public abstract BlobClientBase getUnderlying();

  @Override
  public void upload(final InputStream input, final long length) {
    // The container is created first because writing a blob into a missing container fails.
    BlobUtil.createContainerIfDoesNotExist(this.container);
    uploadWithKnownLength(input, length);
  }

  @Override
  public void upload(final Path path) {
    final File file = path.toFile();
    // Checked before opening the stream so a missing file gives IllegalArgumentException instead
    // of a wrapped IOException.
    if (!file.exists()) {
      throw new IllegalArgumentException("File does not exist: " + path);
    }

    // The stream is closed once upload returns, also when it throws.
    try (InputStream input = new MarkableFileInputStream(new FileInputStream(file))) {
      // The file length is passed as the known length; the default implementation ignores it.
      upload(input, file.length());
    } catch (final IOException e) {
      throw new IxdaRoRuntimeException("Problem while reading the file " + path, e);
    }
  }

  /**
   * Upload content of input stream to this path.
   *
   * @param input File to upload.
   * @param length Length of inputStream
   * @deprecated By default delegates to {@link #uploadWithUnknownLength(InputStream)}.
   */
  @Deprecated(since = "6.1.16", forRemoval = true)
  protected void uploadWithKnownLength(final InputStream input, final long length) {
    // The length is dropped here; subclasses that can use it override this method.
    uploadWithUnknownLength(input);
  }

  /**
   * Upload content of input stream to this path.
   *
   * @param input File to upload.
   */
  @Deprecated(since = "6.1.16", forRemoval = true)
  protected abstract void uploadWithUnknownLength(InputStream input);

  /**
   * Asserts that the file exists.
   *
   * @param file the file
   */
  protected void assertFileExists(final File file) {
    if (!file.exists()) {
      throw new IxdaRoRuntimeException("File does not exist: " + file.getPath());
    }
  }

  /** {@inheritDoc} */
  @Override
  protected IAzureEntity doGetEntity() {
    return new AzureEntity<>(getUnderlying());
  }

  /** {@inheritDoc} */
  @Override
  public boolean exists() {
    return BlobUtil.ifBlobExists(getUnderlying()::exists, false);
  }

  /** {@inheritDoc} */
  @Override
  public long getLength() {
    // -1L is the value given to ifBlobExists for the case where the blob is missing.
    return BlobUtil.ifBlobExists(() -> this.getUnderlying().getProperties().getBlobSize(), -1L);
  }

  /** {@inheritDoc} */
  @Override
  public Date getLastModifiedTime() {
    // Null is the value given to ifBlobExists for the case where the blob is missing.
    return BlobUtil.ifBlobExists(
        () -> AzureEntity.convertOffsetDate(getUnderlying().getProperties().getLastModified()),
        (Date) null);
  }

  /** {@inheritDoc} */
  @Override
  public void delete() {
    BlobUtil.ifBlobExists(getUnderlying()::delete);
  }

  /** {@inheritDoc} */
  @Override
  public CompletableFuture<ICloudEntityPath<IAzureEntity>> copyFrom(final IAzureEntity source) {
    // Returns immediately; the copy runs on the common ForkJoinPool. Cancelling the returned
    // future ends the polling loop.
    final CompletableFuture<ICloudEntityPath<IAzureEntity>> copiedEntity =
        new CompletableFuture<>();
    final BlobClientBase sourceUnderlying = source.getUnderlying();

    ForkJoinPool.commonPool()
        .submit(
            () -> {
              try {
                // exists() returns a Boolean, so comparing with TRUE treats null as absent.
                if (!Boolean.TRUE.equals(sourceUnderlying.exists())) {
                  throw new NoSuchElementException(
                      "Cannot perform copy because underlying entity does not exist. "
                          + "Source is "
                          + source.getName());
                }
                // The destination container is created, since it may not exist yet.
                BlobUtil.createContainerIfDoesNotExist(this.container);
                final BlobClientBase blobClient = getUnderlying();
                blobClient.beginCopy(new BlobBeginCopyOptions(sourceUnderlying.getBlobUrl()));

                // Poll the copy status until the copy is no longer pending or is cancelled
                CopyStatusType copyStatus = CopyStatusType.PENDING;
                // Each iteration makes one properties request and waits for nothing in between.
                while (copyStatus.equals(CopyStatusType.PENDING) && !copiedEntity.isCancelled()) {
                  // Interruption is turned into InterruptedException so the catch below restores
                  // the flag.
                  if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                  }
                  copyStatus = blobClient.getProperties().getCopyStatus();
                }
                // Any final status other than SUCCESS fails the copy, including a status still
                // PENDING after cancellation; completing a cancelled future has no effect.
                if (!copyStatus.equals(CopyStatusType.SUCCESS)) {
                  throw new IxdaRoRuntimeException(
                      "Invalid copy from " + source.getName() + ". Status is " + copyStatus);
                }
                copiedEntity.complete(this);
              } catch (final Exception e) {
                // Catching the exception clears nothing, but the flag was already consumed by the
                // check, so it is set again for the pool thread.
                if (e instanceof InterruptedException) {
                  Thread.currentThread().interrupt();
                }
                // Every failure, including a missing source, reaches the caller wrapped in
                // IxdaRoRuntimeException.
                copiedEntity.completeExceptionally(
                    new IxdaRoRuntimeException(
                        "An exception occurred while copying "
                            + source.getName()
                            + " to "
                            + getName(),
                        e));
              }
            });

    return copiedEntity;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " [name=" + name + ", container=" + bucket + "]";
  }
}
