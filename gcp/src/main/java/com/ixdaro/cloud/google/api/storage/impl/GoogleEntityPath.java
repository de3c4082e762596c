/*
 * Addresses one Cloud Storage object by bucket and name and reads, writes, copies or deletes it
 * through a shared Storage client. The write paths (upload, getOutputStream, copyFrom) first
 * create the bucket if it is missing. Reads query the service again on each call instead of
 * holding a blob. copyFrom runs on the common fork-join pool and reports through the future it
 * returns.
 */
package com.ixdaro.cloud.google.api.storage.impl;

import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.api.entity.impl.AEntityPath;
import com.ixdaro.cloud.google.api.storage.GoogleEntity;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.google.cloud.WriteChannel;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.CopyWriter;
import com.google.cloud.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;

/** Google cloud entity path. */
public final class GoogleEntityPath extends AEntityPath<GoogleEntity> {

  private final Storage client;

  /**
   * Create a new Google entity path on the given bucket.
   *
   * @param storage google storage client
   * @param bucket name of the bucket
   */
  public GoogleEntityPath(Storage storage, String bucket, String name) {
    super(name, bucket);
    this.client = storage;
  }

  /**
   * Creates the bucket with default settings when the lookup returns null.
   */
  private void ensureBucketExists() {
    if (this.client.get(this.bucket) == null) {
      this.client.create(BucketInfo.of(this.bucket));
    }
  }

  @Override
  public boolean exists() {
    Bucket b = this.client.get(this.bucket);
    // Both the bucket and the object must be found; a missing bucket yields false rather than an
    // error.
    return (null != b && b.get(this.name) != null);
  }

  @Override
  public void delete() {
    client.delete(this.bucket, this.name);
  }

  @Override
  public void upload(InputStream input, long contentLength) {
    ensureBucketExists();
    try (WriteChannel out = client.writer(BlobInfo.newBuilder(this.bucket, this.name).build());
        ReadableByteChannel in = Channels.newChannel(input)) {

      // Input is read in 4 MiB chunks (4194304 bytes); contentLength is not consulted, so reading
      // stops only at end of stream.
      int defaultSize = 4194304;
      ByteBuffer buffer = ByteBuffer.allocate(defaultSize);
      while (in.read(buffer) != -1) {
        // Flip switches the buffer to draining the bytes just read; the inner loop repeats because
        // one write may not take them all.
        buffer.flip();
        do {
          out.write(buffer);
        } while (buffer.hasRemaining());
        buffer.flip();
      }
    } catch (IOException e) {
      // I/O failures on either channel are rethrown unchecked, tagged with the object name.
      throw new IxdaRoRuntimeException(this.name, e);
    }
  }

  @Override
  public CompletableFuture<ICloudEntityPath<GoogleEntity>> copyFrom(GoogleEntity source) {
    // The future is returned at once and is completed by the pooled task, either with a path to
    // the copy or exceptionally.
    CompletableFuture<ICloudEntityPath<GoogleEntity>> blobCopiedObject = new CompletableFuture<>();
    ForkJoinPool.commonPool()
        .submit(
            () -> {
              try {
                Blob blob = source.getUnderlying();
                // The source is checked before the target bucket is created, so a missing source
                // creates nothing; the thrown exception is caught below and wrapped.
                if (!blob.exists()) {
                  throw new NoSuchElementException(
                      String.format(
                          "Cannot perform copy because the source does not exist %s",
                          source.getName()));
                }
                this.ensureBucketExists();
                final Storage.CopyRequest request =
                    Storage.CopyRequest.newBuilder()
                        .setSource(BlobId.of(blob.getBucket(), blob.getName()))
                        .setTarget(BlobId.of(this.bucket, this.name))
                        .build();
                final CopyWriter copyWriter = this.client.copy(request);
                // getResult blocks until the service has finished the copy.
                final Blob copyResult = copyWriter.getResult();
                GoogleEntityPath copiedObject =
                    new GoogleEntityPath(this.client, copyResult.getBucket(), copyResult.getName());

                blobCopiedObject.complete(copiedObject);
              } catch (final Exception ex) {
                blobCopiedObject.completeExceptionally(
                    new IxdaRoRuntimeException(
                        String.format("Cannot perform copy of %s", source.getName()), ex));
              }
            });

    return blobCopiedObject;
  }

  @Override
  public OutputStream getOutputStream() {
    this.ensureBucketExists();

    // Opened from the object's name, as upload does, so the object need not exist yet.
    return Channels.newOutputStream(this.client.writer(BlobInfo.newBuilder(this.bucket, this.name).build()));
  }

  @Override
  protected GoogleEntity doGetEntity() {
    return new GoogleEntity(client.get(this.bucket, this.name));
  }

  @Override
  public Date getLastModifiedTime() {
    // Checking existence first turns a missing bucket or object into null instead of an error, at
    // the cost of extra service calls.
    if (this.exists()) {
      return this.doGetEntity().getLastModified();
    }

    return null;
  }

  @Override
  public long getLength() {
    if (this.exists()) {
      return this.doGetEntity().getLength();
    }

    // -1 marks a missing bucket or object.
    return -1;
  }
}
