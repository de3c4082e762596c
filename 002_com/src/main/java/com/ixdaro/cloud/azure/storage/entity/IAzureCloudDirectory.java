package com.ixdaro.cloud.azure.storage.entity;

import com.ixdaro.cloud.entity.ICloudDirectory;
import com.azure.storage.blob.specialized.AppendBlobClient;
import com.azure.storage.blob.specialized.BlobClientBase;
import com.azure.storage.blob.specialized.BlockBlobClient;
import com.azure.storage.blob.specialized.PageBlobClient;

/**
 * API defining a directory in an Azure blob storage
 */
public interface IAzureCloudDirectory extends ICloudDirectory<BlobClientBase> {
	
	@Override
	public IAzureEntityPath<BlobClientBase> getEntity(String name);

	@Override
	public IAzureCloudDirectory getSubDirectory(String name);

	/**
	 * Gets an {@link AppendBlobClient} in this directory
	 * 
	 * @param name name of the entity
	 */
	public IAzureEntityPath<AppendBlobClient> getAppendBlob(String name);

	/**
	 * Gets a {@link BlockBlobClient} in this directory
	 * 
	 * @param name name of the entity
	 */
	public IAzureEntityPath<BlockBlobClient> getBlockBlob(String name);

	/**
	 * Gets a {@link PageBlobClient} in this directory
	 * 
	 * @param name name of the entity
	 */
	public IAzureEntityPath<PageBlobClient> getPageBlob(String name);
}
