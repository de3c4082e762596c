/*
 * Writes append blobs: each upload and each output stream first recreates the blob empty, then
 * adds content either in blocks read from the input or through the SDK's blob output stream.
 */
package com.ixdaro.cloud.azure.storage.entity.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.specialized.AppendBlobClient;
import com.azure.storage.blob.specialized.BlobClientBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AzureAppendBlobPath extends AAzureBlobPath<BlobClientBase> {

    public AzureAppendBlobPath(final BlobServiceClient blobServiceClient, final String container, final String name) {
        super(blobServiceClient, container, name);
    }

    public AzureAppendBlobPath(final BlobContainerClient container, final String name) {
        super(container, name);
    }

    @Override
    protected void uploadWithKnownLength(final InputStream input, final long length) {
        final AppendBlobClient client = getUnderlying();
        client.create(true);
        if (length != 0) {
            // An empty blob has already been created, so there is nothing to append when length is 0
            long remaining = length;
            try {
                while (remaining > 0) {
                    // Blocks are capped at the SDK's maximum append size, so with length = 2×max +
                    // 10 this appends max bytes, max bytes, then 10 bytes.
                    final int size = (int) Math.min(remaining, AppendBlobClient.MAX_APPEND_BLOCK_BYTES);
                    final byte[] block = input.readNBytes(size);
                    // If the input ends early, the loop stops and the bytes already appended stay
                    // in the blob; no more than length bytes are ever read.
                    if (block.length == 0) {
                        break;
                    }
                    client.appendBlock(new ByteArrayInputStream(block), block.length);
                    remaining -= block.length;
                }
            } catch (IOException e) {
                throw new IxdaRoRuntimeException(e, name);
            }
        }
    }

    @Override
    protected void uploadWithUnknownLength(final InputStream input) {
        final AppendBlobClient client = getUnderlying();
        client.create(true);
        // Closing the output stream flushes the remaining data to the blob, so the
        // try-with-resources is required.
        try (final OutputStream blobOutput = client.getBlobOutputStream()) {
            input.transferTo(blobOutput);
        } catch (IOException e) {
            throw new IxdaRoRuntimeException(e, name);
        }

    }

    @Override
    public OutputStream getOutputStream() {
        final AppendBlobClient client = getUnderlying();
        // Replaces any existing blob with an empty one, and the caller must close the returned
        // stream.
        client.create(true);
        return client.getBlobOutputStream();
    }

    @Override
    public AppendBlobClient getUnderlying() {
        return container.getBlobClient(name).getAppendBlobClient();
    }
}
