package com.ixdaro.cloud.azure.api.storage.entity;

import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.azure.storage.blob.specialized.BlobClientBase;

/**
 * API defining a path to an entity
 */
public interface IAzureEntityPath<B extends BlobClientBase> extends ICloudEntityPath<IAzureEntity> {
	
	/**
	 * @return the name of the underlying container
	 */
	@Override
	public String getBucket();
	
	public B getUnderlying();
	
}
