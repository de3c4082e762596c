package com.ixdaro.cloud.azure.storage.entity;

import com.ixdaro.cloud.entity.ICloudEntityPath;
import com.azure.storage.blob.specialized.BlobClientBase;

/**
 * API defining a path to an entity
 */
public interface IAzureEntityPath<B extends BlobClientBase> extends ICloudEntityPath<B> {
	
	/**
	 * @return the name of the underlying container
	 */
	@Override
	public String getBucket();
	
	public B getUnderlying();
	
}
