/*
 * Names one object by bucket and name, without holding a Blob, and acts on it through the shared
 * Storage client. Writes (upload, getOutputStream, copyFrom) first create the bucket if the client
 * cannot find it. Reads check exists() and then fetch the Blob again through doGetEntity. Copies
 * run on the common ForkJoinPool and report their outcome only through the returned future.
 */
package com.ixdaro.cloud.google.storage.entity.impl;

import com.ixdaro.cloud.entity.ICloudEntity;
import com.ixdaro.cloud.entity.ICloudEntityPath;
import com.ixdaro.cloud.entity.impl.AEntityPath;
import com.ixdaro.fwk.IxdaRoRuntimeException;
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

/**
 * Google implementation of {@link ICloudEntityPath}.
 *
 */
public class GoogleEntityPath extends AEntityPath<Blob> {

    protected final Storage client;


    public GoogleEntityPath(final Storage storage, final String bucket, final String name) {
        super(name, bucket);
        this.client = storage;
    }

    /**
     * Creates the bucket with BucketInfo.of defaults, so its storage class and location are left
     * to the service rather than set as in GoogleCloudDirectory.
     */
    protected void ensureBucketExists() {
        if (null == client.get(this.bucket)) {

            client.create(BucketInfo.of(this.bucket));
        }
    }

    /**
     * A missing bucket counts as a missing object, so callers get false instead of a lookup on a
     * null bucket.
     */
    @Override
    public boolean exists() {
        final Bucket b = this.client.get(this.bucket);
        return null != b && b.get(this.name) != null;
    }

    @Override
    public void delete() {
        client.delete(this.bucket, this.name);
    }

    /**
     * Copies the stream to a new object writer in chunks. Each read fills the buffer, flip readies
     * it for writing, and the inner loop repeats write until the channel has taken every byte. The
     * object is only finished when try-with-resources closes the writer, and any IOException,
     * including one from that close, is rethrown as IxdaRoRuntimeException carrying the object
     * name.
     */
    @Override
    public void upload(final InputStream input, final long contentLength) {
        ensureBucketExists();

        try (final WriteChannel out = client.writer(BlobInfo.newBuilder(this.bucket, this.name).build())) {
            final int defaultSize = 4194304;
            final ByteBuffer buffer = ByteBuffer.allocate(defaultSize);

            final ReadableByteChannel in = Channels.newChannel(input);

            while (in.read(buffer) != -1) {
                buffer.flip();
                do {
                    out.write(buffer);
                } while (buffer.hasRemaining());
                buffer.flip();
            }


        } catch (final IOException e) {
            throw new IxdaRoRuntimeException(this.name, e);
        }
    }


    /**
     * If the source does not exist, or the copy fails in any way, the future completes
     * exceptionally with an IxdaRoRuntimeException naming the source. Nothing is thrown to the
     * caller directly.
     */
    @Override
    public CompletableFuture<ICloudEntityPath<Blob>> copyFrom(final ICloudEntity<Blob> source) {

        final CompletableFuture<ICloudEntityPath<Blob>> blobCopiedObject = new CompletableFuture<>();

        ForkJoinPool.commonPool().submit(() -> {
            try {
                final Blob blob = source.getUnderlying();
                if (!blob.exists()) {
                    throw new NoSuchElementException(
                            String.format("Cannot perform copy because the source does not exist %s", source.getName()));
                }

                ensureBucketExists();
                final Storage.CopyRequest request = Storage.CopyRequest.newBuilder()
                        .setSource(BlobId.of(blob.getBucket(), blob.getName()))
                        .setTarget(BlobId.of(this.bucket, this.name))
                        .build();

                final CopyWriter copyWriter = this.client.copy(request);
                // getResult waits until the copy has finished, so the future completes only after
                // the target object is written.
                final Blob copyResult = copyWriter.getResult();

                final GoogleEntityPath copiedObject = new GoogleEntityPath(
                        this.client,
                        copyResult.getBucket(),
                        copyResult.getName());

                blobCopiedObject.complete(copiedObject);
            } catch (final Exception ex) {
                blobCopiedObject.completeExceptionally(new IxdaRoRuntimeException(
                        String.format("Cannot perform copy of %s", source.getName()),
                        ex));
            }
        });

        return blobCopiedObject;
    }

    @Override
    public OutputStream getOutputStream() {

        ensureBucketExists();
        // The writer is opened from the object name, so the object need not exist yet.
        return Channels.newOutputStream(this.client.writer(BlobInfo.newBuilder(this.bucket, this.name).build()));

    }

    @Override
    protected ICloudEntity<Blob> doGetEntity() {
        return new GoogleEntity(this.client.get(this.bucket, this.name));
    }

    /**
     * Returns null when the object or its bucket is missing. ACloudCSVTopic turns that null into
     * an exception.
     */
    @Override
    public Date getLastModifiedTime() {
        if (exists()) {
            return doGetEntity().getLastModified();
        }
        return null;
    }

    /**
     * Returns -1 for a missing object, so 0 still means an existing empty object.
     */
    @Override
    public long getLength() {
        if (exists()) {
            return doGetEntity().getLength();
        }
        return -1L;
    }
}
