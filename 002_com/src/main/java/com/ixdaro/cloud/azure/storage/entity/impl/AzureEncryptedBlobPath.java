package com.ixdaro.cloud.azure.storage.entity.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.azure.core.cryptography.AsyncKeyEncryptionKey;
import com.azure.core.cryptography.AsyncKeyEncryptionKeyResolver;
import com.azure.core.util.Context;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.options.BlobParallelUploadOptions;
import com.azure.storage.blob.options.BlobUploadFromFileOptions;
import com.azure.storage.blob.specialized.BlobClientBase;
import com.azure.storage.blob.specialized.cryptography.EncryptedBlobClient;
import com.azure.storage.blob.specialized.cryptography.EncryptedBlobClientBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

/** Variant of {@link AzureBlobPath} over an encrypted Azure Blob. */
public class AzureEncryptedBlobPath extends AAzureBlobPath<BlobClientBase> {

	protected final String keyWrapAlgorithm;
	protected final AsyncKeyEncryptionKey keyEncryptionKey;
	protected final AsyncKeyEncryptionKeyResolver keyEncryptionKeyResolver;

	/**
	 * {@link AzureEncryptedBlobPath} constructor.
	 *
	 * @param blobServiceClient the Azure Blob service client
	 * @param container the storage container name
	 * @param name the name of the blob to access in the container
	 * @param keyWrapAlgorithm the algorithm used to wrap the secret key
	 * @param keyEncryptionKey the key encryption key used to encrypt the data during upload
	 * @param keyEncryptionKeyResolver the resolver used to select the appropriate key for encrypting/decrypting
	 */
	public AzureEncryptedBlobPath(
		BlobServiceClient blobServiceClient,
		String container,
		String name,
		String keyWrapAlgorithm,
		AsyncKeyEncryptionKey keyEncryptionKey,
		AsyncKeyEncryptionKeyResolver keyEncryptionKeyResolver) {
		super(blobServiceClient, container, name);
		this.keyWrapAlgorithm = keyWrapAlgorithm;
		this.keyEncryptionKey = keyEncryptionKey;
		this.keyEncryptionKeyResolver = keyEncryptionKeyResolver;

		validateKeyConfiguration();
	}

	/**
	 * {@link AzureEncryptedBlobPath} constructor.
	 *
	 * @param container the storage container name
	 * @param name the name of the blob to access in the container
	 * @param keyWrapAlgorithm the algorithm used to wrap the secret key
	 * @param keyEncryptionKey the key encryption key used to encrypt the data during upload
	 * @param keyEncryptionKeyResolver the resolver used to select the appropriate key for encrypting/decrypting
	 */
	public AzureEncryptedBlobPath(
		BlobContainerClient container,
		String name,
		String keyWrapAlgorithm,
		AsyncKeyEncryptionKey keyEncryptionKey,
		AsyncKeyEncryptionKeyResolver keyEncryptionKeyResolver) {
		super(container, name);
		this.keyWrapAlgorithm = keyWrapAlgorithm;
		this.keyEncryptionKey = keyEncryptionKey;
		this.keyEncryptionKeyResolver = keyEncryptionKeyResolver;

		validateKeyConfiguration();
	}

	protected void validateKeyConfiguration() {
		if ((keyEncryptionKey == null || keyWrapAlgorithm == null) && keyEncryptionKeyResolver == null) {
			throw new IllegalArgumentException("at least one of the key encryption key or the key encryption key resolver must be non-null for an encrypted directory");
		}
	}

	@Override
	protected void uploadWithKnownLength(final InputStream input, final long length) {
		final EncryptedBlobClient client = getUnderlying();
		client.uploadWithResponse(new BlobParallelUploadOptions(input, length), null, Context.NONE);
	}

	@Override
	protected void uploadWithUnknownLength(final InputStream input) {
		final EncryptedBlobClient client = getUnderlying();
		try (final OutputStream blobOutput = client.getBlobOutputStream(true)) {
			input.transferTo(blobOutput);
		} catch (final IOException e) {
			throw new IxdaRoRuntimeException(e);
		}
	}

	@Override
	public void upload(final Path path) {
		// Check the file does exist
		final File file = path.toFile();
		assertFileExists(file);

		final EncryptedBlobClient encryptedClient = getUnderlying();
		encryptedClient.uploadFromFileWithResponse(new BlobUploadFromFileOptions(path.toString()), null, Context.NONE);
	}

	@Override
	public OutputStream getOutputStream() {
		return getUnderlying().getBlobOutputStream(true);
	}

	@Override
	public EncryptedBlobClient getUnderlying() {
		final BlobClient baseClient = container.getBlobClient(name);
		return new EncryptedBlobClientBuilder()
			.key(keyEncryptionKey, keyWrapAlgorithm)
			.keyResolver(keyEncryptionKeyResolver)
			.blobClient(baseClient)
			.requiresEncryption(true)
			.buildEncryptedBlobClient();
	}
}
