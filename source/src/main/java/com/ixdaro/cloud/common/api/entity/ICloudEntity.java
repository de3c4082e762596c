package com.ixdaro.cloud.common.api.entity;

import java.io.InputStream;
import java.util.Date;

/**
 * An entity (a file) stored in the cloud, as it is at the time it was fetched.
 */
public interface ICloudEntity {

	/**
	 * @return the name of the entity (its key in the bucket)
	 */
	String getName();

	/**
	 * @return the bucket (or container) of the entity
	 */
	String getBucket();

	/**
	 * @return the length of the content of the entity, in bytes
	 */
	long getLength();

	/**
	 * @return the length of the entity on the storage, in bytes (it differs from the length of its
	 *         content when the entity is encrypted)
	 */
	long getLengthOnStorage();

	/**
	 * @return the last modification date of the entity
	 */
	Date getLastModified();

	/**
	 * Deletes the entity from the storage.
	 */
	void delete();

	/**
	 * @return a stream to read the content of the entity
	 */
	InputStream getInputStream();
}
