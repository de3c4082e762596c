package com.ixdaro.cloud.common.api.entity;

import java.util.List;

/**
 * A directory in a cloud storage.
 *
 * In practice, cloud storages have (almost) no directories (blobs / objects have only common
 * prefixes), but we nevertheless use <b>directory</b> as the most explicit term for the user.
 *
 * @param <EntityT> the type of cloud entity in the directory.
 */
public interface ICloudDirectory<EntityT extends ICloudEntity> {

	/**
	 * Separator used in paths and names in the cloud
	 */
	public static final String CLOUD_FILE_SEPARATOR = "/";

	/**
	 * @return the common prefix of all the files pointed to by this directory
	 */
	public String getPrefix();

	/**
	 * Creates this directory if it does not exist.
	 * All intermediate directories are also created. If the directory already exists, the method
	 * does nothing, and in particular does not remove the contained entities in the cloud.
	 *
	 */
	public void createIfNotExist();

	/**
	 * Lists all the entities present in this directory
	 *
	 * @param recursive if true will also list all entities recursively
	 * @return the entity list
	 */
	public List<ICloudEntityPath<EntityT>> listEntities(boolean recursive);

	/**
	 * Lists the direct subdirectories, if any, in this directory.
	 *
	 * @return the subdirectories
	 */
	public List<ICloudDirectory<EntityT>> listDirectories();

	/**
	 * Builds a sub-directory in the current one
	 * It won't have any physical existence in the cloud storage until you call
	 * {@link #createIfNotExist()} on it, and it will be created when you do that
	 *
	 * @param name the name of the sub-directory
	 * @return the newly built directory
	 */
	public ICloudDirectory<EntityT> getSubDirectory(String name);

	/**
	 * Retrieves an entity contained in this directory, with a given name
	 *
	 * @param name the name of the entity
	 * @return the wrapper over the given entity
	 */
	public ICloudEntityPath<EntityT> getEntity(String name);

}
