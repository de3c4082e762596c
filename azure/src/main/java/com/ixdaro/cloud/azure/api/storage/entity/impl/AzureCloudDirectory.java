package com.ixdaro.cloud.azure.api.storage.entity.impl;

import com.ixdaro.cloud.azure.api.storage.entity.IAzureCloudDirectory;
import com.ixdaro.cloud.azure.api.storage.entity.IAzureEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.BlobType;

import java.util.Map;

/** A blob "directory" in Azure blob storage. */
public final class AzureCloudDirectory extends AAzureCloudDirectory {

  /**
   * @param blobServiceClient client towards the storage service
   * @param container name of the container containing the directory
   */
  public AzureCloudDirectory(BlobServiceClient blobServiceClient, String container) {
    super(blobServiceClient, container);
  }

  /**
   * @param blobServiceClient client towards the storage service
   * @param container name of the container containing the directory
   * @param path path of the directory to create, relative to the container
   */
  public AzureCloudDirectory(BlobServiceClient blobServiceClient, String container, String path) {
    super(blobServiceClient, container, path);
  }

  private AzureCloudDirectory(BlobContainerClient container, String name) {
    super(container, name);
  }

  @Override
  protected ICloudEntityPath<IAzureEntity> createPathToExistingBlob(
      BlobContainerClient containerClient,
      String blobName,
      Map<String, String> blobMetadata,
      BlobType blobType) {
    switch (blobType) {
      case BLOCK_BLOB:
        return new AzureBlockBlobPath(containerClient, blobName);
      case PAGE_BLOB:
        return new AzurePageBlobPath(containerClient, blobName);
      case APPEND_BLOB:
        return new AzureAppendBlobPath(containerClient, blobName);
      default:
        throw new IllegalStateException(blobName + " was of unhandled type " + blobType.name());
    }
  }

  @Override
  protected ICloudEntityPath<IAzureEntity> createPathToNewBlob(
      BlobContainerClient containerClient, String blobName) {
    return new AzureBlobPath(containerClient, blobName);
  }

  @Override
  protected IAzureCloudDirectory createDirectory(String path) {
    return new AzureCloudDirectory(container, path);
  }
}
