package com.ixdaro.cloud.aws.api.s3.entity;

import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;

/**
 * Path to an object stored into a S3 bucket.
 *
 * It mostly represents a pointer to the object of the cloud and it does not store its content in any way.
 *
 */
public interface IS3EntityPath extends ICloudEntityPath<S3Entity> {
	
	S3EntityWithRange toEntityWithRange(long start, long length);
}
