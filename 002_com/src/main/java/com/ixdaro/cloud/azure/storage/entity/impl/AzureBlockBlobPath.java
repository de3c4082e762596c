/*
 * Writes block blobs and always overwrites: known-length streams go in one SDK upload call, and
 * unknown-length streams are copied through the blob output stream.
 */
package com.ixdaro.cloud.azure.storage.entity.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.specialized.BlobClientBase;
import com.azure.storage.blob.specialized.BlockBlobClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AzureBlockBlobPath extends AAzureBlobPath<BlobClientBase> {

	public AzureBlockBlobPath(final BlobServiceClient blobServiceClient, final String container, final String name) {
		super(blobServiceClient, container, name);
	}

	public AzureBlockBlobPath(final BlobContainerClient container, final String name) {
		super(container, name);
	}

	@Override
	protected void uploadWithKnownLength(final InputStream input, final long length) {
		getUnderlying().upload(input, length, true);
	}

	@Override
	protected void uploadWithUnknownLength(final InputStream input) {
		// The input need not be markable here; closing the output stream at the end of the try
		// block completes the upload.
		try (final OutputStream blobOutput = getUnderlying().getBlobOutputStream(true)) {
			input.transferTo(blobOutput);
		} catch (IOException e) {
			throw new IxdaRoRuntimeException(e, name);
		}
	}

	@Override
	public OutputStream getOutputStream() {
		// Does not create the container first, and the caller must close the stream.
		return getUnderlying().getBlobOutputStream(true);
	}

	@Override
	public BlockBlobClient getUnderlying() {
		// A new client is built from the container and the name on each call.
		return container.getBlobClient(name).getBlockBlobClient();
	}
}
