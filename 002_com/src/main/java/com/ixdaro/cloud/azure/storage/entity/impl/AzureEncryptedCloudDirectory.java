package com.ixdaro.cloud.azure.storage.entity.impl;

import com.ixdaro.cloud.azure.storage.entity.IAzureCloudDirectory;
import com.ixdaro.cloud.azure.storage.entity.IAzureEntityPath;
import com.ixdaro.cloud.azure.storage.impl.BlobUtil;
import com.azure.core.cryptography.AsyncKeyEncryptionKey;
import com.azure.core.cryptography.AsyncKeyEncryptionKeyResolver;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.BlobType;
import com.azure.storage.blob.specialized.BlobClientBase;

import java.util.Map;

/** Variant of {@link AzureCloudDirectory} where blobs are encrypted on client side. */
public class AzureEncryptedCloudDirectory extends AAzureCloudDirectory {

	protected final AsyncKeyEncryptionKey keyEncryptionKey;
	protected final AsyncKeyEncryptionKeyResolver keyEncryptionKeyResolver;
	protected final String keyWrapAlgorithm;

	/**
	 * {@link AzureEncryptedCloudDirectory} constructor for the path root.
	 *
	 * @param client the Azure Blob client
	 * @param container the storage container name
	 * @param keyEncryptionKey the key encryption key used to encrypt the data during upload
	 * @param keyEncryptionKeyResolver the resolver used to select the appropriate key for encrypting/decrypting
	 * @param keyWrapAlgorithm the algorithm used to wrap the secret key
	 */
	public AzureEncryptedCloudDirectory(
		final BlobServiceClient client,
		final String container,
		final AsyncKeyEncryptionKey keyEncryptionKey,
		final AsyncKeyEncryptionKeyResolver keyEncryptionKeyResolver,
		final String keyWrapAlgorithm) {
		super(client, container);
		this.keyEncryptionKey = keyEncryptionKey;
		this.keyEncryptionKeyResolver = keyEncryptionKeyResolver;
		this.keyWrapAlgorithm = keyWrapAlgorithm;

		validateKeyConfiguration();
	}

	/**
	 * {@link AzureEncryptedCloudDirectory} constructor.
	 *
	 * @param client the Azure Blob client
	 * @param container the storage container name
	 * @param prefix the prefix common to the children
	 * @param keyEncryptionKey the key encryption key used to encrypt the data during upload
	 * @param keyEncryptionKeyResolver the resolver used to select the appropriate key for encrypting/decrypting
	 * @param keyWrapAlgorithm the algorithm used to wrap the secret key
	 */
	public AzureEncryptedCloudDirectory(
		final BlobServiceClient client,
		final String container,
		final String prefix,
		final AsyncKeyEncryptionKey keyEncryptionKey,
		final AsyncKeyEncryptionKeyResolver keyEncryptionKeyResolver,
		final String keyWrapAlgorithm) {
		super(client, container, prefix);
		this.keyEncryptionKey = keyEncryptionKey;
		this.keyEncryptionKeyResolver = keyEncryptionKeyResolver;
		this.keyWrapAlgorithm = keyWrapAlgorithm;

		validateKeyConfiguration();
	}

	/**
	 * {@link AzureEncryptedCloudDirectory} constructor.
	 *
	 * @param container the storage container name
	 * @param prefix the prefix common to the children
	 * @param keyEncryptionKey the key encryption key used to encrypt the data during upload
	 * @param keyEncryptionKeyResolver the resolver used to select the appropriate key for encrypting/decrypting
	 * @param keyWrapAlgorithm the algorithm used to wrap the secret key
	 */
	protected AzureEncryptedCloudDirectory(
		final BlobContainerClient container,
		final String prefix,
		final AsyncKeyEncryptionKey keyEncryptionKey,
		final AsyncKeyEncryptionKeyResolver keyEncryptionKeyResolver,
		final String keyWrapAlgorithm) {
		super(container, prefix);
		this.keyEncryptionKey = keyEncryptionKey;
		this.keyEncryptionKeyResolver = keyEncryptionKeyResolver;
		this.keyWrapAlgorithm = keyWrapAlgorithm;

		validateKeyConfiguration();
	}

	protected void validateKeyConfiguration() {
		if ((keyEncryptionKey == null || keyWrapAlgorithm == null) && keyEncryptionKeyResolver == null) {
			throw new IllegalArgumentException("at least one of the key encryption key or the key encryption key resolver must be non-null for an encrypted directory");
		}
	}

	@Override
	protected IAzureEntityPath<BlobClientBase> createPathToExistingBlob(
		final BlobContainerClient container,
		final String blobName,
		final Map<String, String> blobMetadata,
		final BlobType blobType) {
		if (BlobUtil.isEncryptedOnClientSide(blobMetadata)) {
			return new AzureEncryptedBlobPath(
				container,
				blobName,
				keyWrapAlgorithm,
				keyEncryptionKey,
				keyEncryptionKeyResolver);
		}

		// Blobs not encrypted on client side get a plain path matching their blob type
		switch (blobType) {
			case BLOCK_BLOB:
				return new AzureBlockBlobPath(container, blobName);
			case PAGE_BLOB:
				return new AzurePageBlobPath(container, blobName);
			case APPEND_BLOB:
				return new AzureAppendBlobPath(container, blobName);
			default:
				throw new IllegalStateException(blobName + " was of unhandled type " + blobType.name());
		}
	}

	@Override
	protected IAzureEntityPath<BlobClientBase> createPathToNewBlob(
		final BlobContainerClient container,
		final String blobName) {
		return new AzureEncryptedBlobPath(container, blobName, keyWrapAlgorithm, keyEncryptionKey, keyEncryptionKeyResolver);
	}

	@Override
	protected IAzureCloudDirectory createDirectory(final String path) {
		return new AzureEncryptedCloudDirectory(container, path, keyEncryptionKey, keyEncryptionKeyResolver, keyWrapAlgorithm);
	}
}
