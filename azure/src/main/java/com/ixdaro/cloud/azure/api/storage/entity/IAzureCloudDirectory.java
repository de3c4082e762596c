package com.ixdaro.cloud.azure.api.storage.entity;

import com.ixdaro.cloud.common.api.entity.ICloudDirectory;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;

/**
 * Represents a "folder" in Azure.
 */
public interface IAzureCloudDirectory extends ICloudDirectory<IAzureEntity> {
	/**
	 * Returns the entity located at a path relative to the directory.
	 *
	 * @param name the entity's name
	 * @return the entity with the given name
	 */
	ICloudEntityPath<IAzureEntity> getEntity(String name);

	@Override
	IAzureCloudDirectory getSubDirectory(String name);

	/**
	 * Returns an Azure Append Blob located at a path relative to the directory.
	 *
	 * @param name the entity's name
	 * @return an Azure Append Blob with the given name
	 */
	ICloudEntityPath<IAzureEntity> getAppendBlob(String name);

	/**
	 * Returns an Azure Block Blob located at a path relative to the directory.
	 *
	 * @param name the entity's name
	 * @return an Azure Block Blob with the given name
	 */
	ICloudEntityPath<IAzureEntity> getBlockBlob(String name);

	/**
	 * Returns an Azure Page Blob located at a path relative to the directory.
	 *
	 * @param name the entity's name
	 * @return an Azure Page Blob with the given name
	 */
	ICloudEntityPath<IAzureEntity> getPageBlob(String name);
}
