package com.ixdaro.cloud.azure.api.storage.entity;

import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.azure.storage.blob.specialized.BlobClientBase;

/**
 * Use to represent an Azure blob object (not a blob container or any other metadata).
 */
public sealed interface IAzureEntity extends ICloudEntity permits AzureEntity {

	/**
	 * @return the underlying service object
	 */
	BlobClientBase getUnderlying();

}
