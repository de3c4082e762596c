package com.ixdaro.cloud.azure.api.storage.entity.impl;

import com.ixdaro.cloud.azure.api.storage.entity.IAzureCloudDirectory;
import com.ixdaro.cloud.azure.api.storage.entity.IAzureEntity;
import com.ixdaro.cloud.azure.private_.BlobUtil;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.azure.core.cryptography.AsyncKeyEncryptionKey;
import com.azure.core.cryptography.AsyncKeyEncryptionKeyResolver;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.BlobType;
import com.azure.storage.blob.specialized.cryptography.EncryptionVersion;

import java.util.Map;

/**
 * Directory where all blobs created inside it are encrypted and decrypted on client-side.
 */
public final class AzureEncryptedCloudDirectory extends AAzureCloudDirectory {

  private final EncryptionParameters encryptionParameters;

  /**
   * @param blobServiceClient client towards the storage service
   * @param container name of the container containing the directory
   * @param keyEncryptionKey the {@link AsyncKeyEncryptionKey} used for client-side encryption
   * @param keyEncryptionKeyResolver client-side {@link AsyncKeyEncryptionKeyResolver} to use
   * @param keyWrapAlgorithm algorithm used to wrap the keys, can be null if a resolver is provided
   * @deprecated use {@link #create(BlobServiceClient, String, String, EncryptionParameters)} instead
   */
  @Deprecated(since = "6.1.16", forRemoval = true)
  public AzureEncryptedCloudDirectory(
      BlobServiceClient blobServiceClient,
      String container,
      AsyncKeyEncryptionKey keyEncryptionKey,
      AsyncKeyEncryptionKeyResolver keyEncryptionKeyResolver,
      String keyWrapAlgorithm) {
    super(blobServiceClient, container);
    this.encryptionParameters = new EncryptionParameters(EncryptionVersion.V1, keyEncryptionKey, keyWrapAlgorithm, keyEncryptionKeyResolver);
  }

  /**
   * @param blobServiceClient client towards the storage service
   * @param container name of the container containing the directory
   * @param path
   *     path of the directory to create, relative to the container
   * @param keyEncryptionKey
   *     the {@link AsyncKeyEncryptionKey} used for client-side encryption
   * @param keyEncryptionKeyResolver
   *     client-side {@link AsyncKeyEncryptionKeyResolver} to use
   * @param keyWrapAlgorithm
   *     algorithm used to wrap the keys, can be null if a resolver is provided
   * @deprecated use {@link #create(BlobServiceClient, String, String, EncryptionParameters)} instead
   */
  @Deprecated(since = "6.1.15", forRemoval = true)
  public AzureEncryptedCloudDirectory(
      BlobServiceClient blobServiceClient,
      String container,
      String path,
      AsyncKeyEncryptionKey keyEncryptionKey,
      AsyncKeyEncryptionKeyResolver keyEncryptionKeyResolver,
      String keyWrapAlgorithm) {
    super(blobServiceClient, container, path);
    this.encryptionParameters = new EncryptionParameters(EncryptionVersion.V1, keyEncryptionKey, keyWrapAlgorithm, keyEncryptionKeyResolver);
  }

  private AzureEncryptedCloudDirectory(
      BlobServiceClient client,
      String container,
      String path,
      EncryptionParameters encryptionParameters) {
    super(client, container, path);
    this.encryptionParameters = encryptionParameters;
  }

  private AzureEncryptedCloudDirectory(
      BlobContainerClient container, String name,
      EncryptionParameters encryptionParameters) {
    super(container, name);
    this.encryptionParameters = encryptionParameters;
  }

  /**
   * Creates a new directory using client-side encryption parameters.
   */
  public static AzureEncryptedCloudDirectory create(
      BlobServiceClient client,
      String container,
      String path,
      EncryptionParameters encryptionParameters) {
    return new AzureEncryptedCloudDirectory(client, container, path, encryptionParameters);
  }

  public static AzureEncryptedCloudDirectory create(
      BlobContainerClient client,
      String path,
      EncryptionParameters encryptionParameters) {
    return new AzureEncryptedCloudDirectory(client, path, encryptionParameters);
  }

  @Override
  protected ICloudEntityPath<IAzureEntity> createPathToExistingBlob(
      BlobContainerClient containerClient, String blobName,
      Map<String, String> blobMetadata,
      BlobType blobType) {
    if (BlobUtil.isEncryptedOnClientSide(blobMetadata)) {
      return createPathToEncryptedBlob(containerClient, blobName);
    } else {
      return switch (blobType) {
        case BLOCK_BLOB -> new AzureBlockBlobPath(containerClient, blobName);
        case PAGE_BLOB -> new AzurePageBlobPath(containerClient, blobName);
        case APPEND_BLOB -> new AzureAppendBlobPath(containerClient, blobName);
      };
    }
  }

  @Override
  protected ICloudEntityPath<IAzureEntity> createPathToNewBlob(
      BlobContainerClient containerClient, String blobName) {
    // New blobs are always created encrypted
    return createPathToEncryptedBlob(containerClient, blobName);
  }

  /**
   * Creates a path to an encrypted blob.
   *
   * @return a path to an encrypted with client-side Azure technology blob
   */
  private AzureEncryptedBlobPath createPathToEncryptedBlob(
      BlobContainerClient containerClient, String blobName) {
    return AzureEncryptedBlobPath.create(
        containerClient,
        blobName,
        encryptionParameters);
  }

  @Override
  protected IAzureCloudDirectory createDirectory(String path) {
    return new AzureEncryptedCloudDirectory(container, path, encryptionParameters);
  }
}
