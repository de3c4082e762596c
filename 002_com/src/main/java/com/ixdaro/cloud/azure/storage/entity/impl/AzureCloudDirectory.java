/*
 * Concrete directory that maps stored blob types to the matching path classes and uses generic
 * blob paths for names that are not on the service yet. Sub-directories are created on the same
 * container client.
 */
package com.ixdaro.cloud.azure.storage.entity.impl;

import com.ixdaro.cloud.azure.storage.entity.IAzureCloudDirectory;
import com.ixdaro.cloud.azure.storage.entity.IAzureEntityPath;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.BlobType;
import com.azure.storage.blob.specialized.BlobClientBase;

import java.util.Map;

public class AzureCloudDirectory extends AAzureCloudDirectory {
    public AzureCloudDirectory(final BlobServiceClient client, final String container) {
        super(client, container);
    }

    public AzureCloudDirectory(final BlobServiceClient client, final String container, final String prefix) {
        super(client, container, prefix);
    }

    /**
     * Used by createDirectory, so the sub-directory shares this directory's container client.
     */
    protected AzureCloudDirectory(final BlobContainerClient container, final String prefix) {
        super(container, prefix);
    }

    @Override
    protected IAzureEntityPath<BlobClientBase> createPathToExistingBlob(final BlobContainerClient container, final String blobName, final Map<String, String> blobMetadata, final BlobType blobType) {
        // A null type throws NullPointerException at the switch, and any type other than the three
        // below reaches the IllegalStateException.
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
    protected IAzureEntityPath<BlobClientBase> createPathToNewBlob(BlobContainerClient container, String blobName) {
        // by default, new blobs are created as generic blobs
        return new AzureBlobPath(container, blobName);
    }

    @Override
    protected IAzureCloudDirectory createDirectory(String path) {
        // The path is a full prefix within the container, as produced by listDirectories or
        // getSubDirectoryFullName.
        return new AzureCloudDirectory(container, path);
    }
}
