package com.ixdaro.cloud.aws.api.s3.entity;

import com.ixdaro.cloud.common.api.entity.ICloudDirectory;

/**
 * A directory stored in a S3 bucket.
 *
 */
public interface IS3CloudDirectory extends ICloudDirectory<S3Entity> {

	/**
	 * Builds a sub-directory of the current directory.
	 *
	 * @param name
	 *            The relative name to the cloud directory root of the sub-directory.
	 * @return A new S3CloudDirectory representing the directory that can then be accessed from the cloud.
	 */
	public IS3CloudDirectory getSubDirectory(String name);

	/**
	 * Returns the element of the remote storage having this identifying fullName.
	 *
	 * @param name
	 *            The relative name to the cloud directory root of the sub-entity.
	 *
	 * @return a new {@link IS3EntityPath} for this remote bucket and object name
	 */
	public IS3EntityPath getEntity(String name);

	public String getBucket();
}
