package com.ixdaro.cloud.azure.api.storage.entity.impl;

import com.ixdaro.cloud.azure.private_.BlobUtil;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.azure.core.util.FluxUtil;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.options.BlobParallelUploadOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import reactor.core.publisher.Flux;

/**
 * Path to a blob accessed through a generic {@link BlobClient}.
 */
public final class AzureBlobPath extends AAzureBlobPath {

	/**
	 * Creates a blob path object.
	 *
	 * @param blobServiceClient the parent blob service client
	 * @param container the container name
	 * @param name the blob name
	 */
	public AzureBlobPath(final BlobServiceClient blobServiceClient, final String container, final String name) {
		super(blobServiceClient, container, name);
	}

	/**
	 * Creates a blob path object.
	 *
	 * @param container the container client
	 * @param name the blob name
	 */
	public AzureBlobPath(final BlobContainerClient container, final String name) {
		super(container, name);
	}

	@Override
	protected void uploadWithKnownLength(final InputStream input, final long length) {
		getUnderlying().upload(input, length, true);
	}

	@Override
	protected void uploadWithUnknownLength(final InputStream input) {
		getUnderlying()
				.uploadWithResponse(new BlobParallelUploadOptions(toReplayableFluxByteBuffer(input)), null, null);
	}

	/**
	 * Given an {@link InputStream} returns its conversion to a replayable {@link Flux} of {@link ByteBuffer}s.
	 *
	 * @param input the input stream --the underlying stream must be markable, i.e. {@link InputStream#markSupported()}
	 * returns true
	 * @return a flux of byte buffers
	 */
	private static Flux<ByteBuffer> toReplayableFluxByteBuffer(final InputStream input) {
		assert input.markSupported() : "input stream needs to be markable in order to support retries";
		input.mark(Integer.MAX_VALUE);
		return Flux.defer(() -> {
			try {
				input.reset();
			} catch (IOException e) {
				throw new IxdaRoRuntimeException(e);
			}
			return FluxUtil.toFluxByteBuffer(input, 4096 /*bufferReadSize*/);
		});
	}

	/**
	 * Uploads the contents of a file to the blob at this path, overwriting the blob if it already exists.
	 *
	 * @param path the path of the file to upload
	 */
	@Override
	public void upload(final Path path) {
		assertFileExists(path.toFile());
		BlobUtil.createContainerIfDoesNotExist(this.container);
		getUnderlying().uploadFromFile(path.toString(), true);
	}

	/**
	 * Returns an OutputStream to be used to write content to the storage blob.
	 *
	 * @return an OutputStream to be used to write content to the storage blob
	 */
	public OutputStream getOutputStream() {
		BlobUtil.createContainerIfDoesNotExist(this.container);
		return getUnderlying().getBlockBlobClient().getBlobOutputStream(true);
	}

	@Override
	public BlobClient getUnderlying() {
		return this.container.getBlobClient(this.name);
	}
}
