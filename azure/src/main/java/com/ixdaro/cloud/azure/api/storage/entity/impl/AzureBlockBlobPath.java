package com.ixdaro.cloud.azure.api.storage.entity.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.specialized.BlockBlobClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Path to a block blob.
 */
public final class AzureBlockBlobPath extends AAzureBlobPath {

	/**
	 * Creates a blob path object.
	 *
	 * @param blobServiceClient the parent blob service client
	 * @param container the container name
	 * @param name the blob name
	 */
	public AzureBlockBlobPath(final BlobServiceClient blobServiceClient, final String container, final String name) {
		super(blobServiceClient, container, name);
	}

	/**
	 * Creates a blob path object.
	 *
	 * @param container the container client
	 * @param name the blob name
	 */
	public AzureBlockBlobPath(final BlobContainerClient container, final String name) {
		super(container, name);
	}

	@Override
	protected void uploadWithKnownLength(final InputStream input, final long length) {
		getUnderlying().upload(input, length, true);
	}

	@Override
	protected void uploadWithUnknownLength(final InputStream input) {
		// copy the whole input stream into the blob
		try (final OutputStream blobOutput = getUnderlying().getBlobOutputStream(true)) {
			input.transferTo(blobOutput);
		} catch (IOException e) {
			throw new IxdaRoRuntimeException(e, this.name);
		}
	}

	/**
	 * Returns an OutputStream to be used to write content to the storage blob.
	 *
	 * @return an OutputStream to be used to write content to the storage blob
	 */
	public OutputStream getOutputStream() {
		return getUnderlying().getBlobOutputStream(true);
	}

	@Override
	public BlockBlobClient getUnderlying() {
		return this.container.getBlobClient(this.name).getBlockBlobClient();
	}
}
