package com.ixdaro.cloud.azure.api.storage.entity.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.specialized.AppendBlobClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Path to an append blob, a blob that can only be appended to.
 */
public final class AzureAppendBlobPath extends AAzureBlobPath {

	/**
	 * Creates a path to an append blob.
	 *
	 * @param blobServiceClient the parent blob service client
	 * @param container the container name
	 * @param name the blob name
	 */
	public AzureAppendBlobPath(final BlobServiceClient blobServiceClient, final String container, final String name) {
		super(blobServiceClient, container, name);
	}

	/**
	 * Creates a path to an append blob.
	 *
	 * @param container the container client
	 * @param name the blob name
	 */
	public AzureAppendBlobPath(final BlobContainerClient container, final String name) {
		super(container, name);
	}

	@Override
	protected void uploadWithKnownLength(final InputStream input, final long length) {
		final AppendBlobClient client = getUnderlying();
		client.create(true);
		if (length != 0) {
			try (final OutputStream blobOutput = client.getBlobOutputStream()) {
				input.transferTo(blobOutput);
			} catch (IOException e) {
				throw new IxdaRoRuntimeException(e, this.name);
			}
		}
	}

	@Override
	protected void uploadWithUnknownLength(final InputStream input) {
		final AppendBlobClient client = getUnderlying();

		// create the blob
		client.create(true);

		// copy the whole input stream into the blob
		try (final OutputStream blobOutput = client.getBlobOutputStream()) {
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
		final AppendBlobClient client = getUnderlying();
		client.create(true);
		return client.getBlobOutputStream();
	}

	@Override
	public AppendBlobClient getUnderlying() {
		return this.container.getBlobClient(this.name).getAppendBlobClient();
	}
}
