/*
 * Writes blobs through the generic blob client. Known-length streams and files upload with
 * overwrite, while unknown-length streams are wrapped in a replayable Flux for a parallel upload.
 */
package com.ixdaro.cloud.azure.storage.entity.impl;

import com.ixdaro.cloud.azure.storage.impl.BlobUtil;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.azure.core.util.FluxUtil;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.options.BlobParallelUploadOptions;
import com.azure.storage.blob.specialized.BlobClientBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import reactor.core.publisher.Flux;

public class AzureBlobPath extends AAzureBlobPath<BlobClientBase> {

    public AzureBlobPath(final BlobServiceClient blobServiceClient, final String container, final String name) {
        super(blobServiceClient, container, name);
    }

    public AzureBlobPath(final BlobContainerClient container, final String name) {
        super(container, name);
    }

    @Override
    protected void uploadWithKnownLength(final InputStream input, final long length) {
        getUnderlying().upload(input, length, true);
    }

    @Override
    protected void uploadWithUnknownLength(final InputStream input) {
        // The null timeout and context mean the call waits with no client-side time limit.
        getUnderlying().uploadWithResponse(new BlobParallelUploadOptions(toReplayableFluxByteBuffer(input)), null, null);
    }

    private static Flux<ByteBuffer> toReplayableFluxByteBuffer(final InputStream input) {
        // The assert runs only when assertions are enabled; marking with Integer.MAX_VALUE keeps
        // the whole stream resettable.
        assert input.markSupported() : "input stream needs to be markable in order to support retries";
        input.mark(Integer.MAX_VALUE);
        // Each subscription resets the input, so the content can be replayed on retries
        return Flux.defer(() -> {
            try {
                input.reset();
            } catch (IOException e) {
                throw new IxdaRoRuntimeException(e);
            }
            // Splits the stream into 4096-byte buffers.
            return FluxUtil.toFluxByteBuffer(input, 4096);
        });
    }

    /**
     * Checks that the file exists and creates the container, then uploads straight from disk with
     * overwrite instead of using the stream path of the base class.
     */
    @Override
    public void upload(final Path path) {
        assertFileExists(path.toFile());
        BlobUtil.createContainerIfDoesNotExist(container);
        getUnderlying().uploadFromFile(path.toString(), true);
    }

    @Override
    public OutputStream getOutputStream() {
        BlobUtil.createContainerIfDoesNotExist(container);
        // Writes through the block blob client with overwrite, and the caller must close the
        // stream.
        return getUnderlying().getBlockBlobClient().getBlobOutputStream(true);
    }

    @Override
    public BlobClient getUnderlying() {
        return container.getBlobClient(name);
    }
}
