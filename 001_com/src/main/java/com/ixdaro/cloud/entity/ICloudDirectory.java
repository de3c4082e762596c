package com.ixdaro.cloud.entity;

import java.util.List;

/**
 * This entity is a projection of the cloud entities and directories in a prefix.
 * <p>
 * In the same fashion as with HDFS, cloud storages have the concept of objects with a name
 * and access paths separated with "/".
 * <p>
 * For instance, in the bucket myBucket, those four names would denote various entities:
 *     - myBucket/entity1.txt
 *     - myBucket/entity1.txt/entity2.txt
 *     - myBucket/path/to/entity3.txt
 *     - myBucket/path/to/entity3.txt/entity4.txt
 * If we consider the prefix "/path/to/", then we'll have as sub entity the entity3.txt and
 * as sub directory entity3.txt. This entity operates exactly as a directory on a local filesystem.
 *
 * @param <E> the type of cloud underlying entities
 * @see ICloudEntity
 * @see ICloudEntityPath
 */
public interface ICloudDirectory<E> {

    /**
     * Symbol to separate the different objects in the cloud in each path.
     */
    String CLOUD_FILE_SEPARATOR = "/";

    /**
     * The full prefix of this directory.
     */
    String getPrefix();

    /**
     * Creates this directory in the cloud storage if not existing.
     */
    void createIfNotExist();

    /**
     * Returns all entities under this directory.
     *
     * @param recursive whether to recursively list all entities
     * @return the entities under this directory
     */
    List<ICloudEntityPath<E>> listEntities(boolean recursive);

    /**
     * Returns all sub directories under this directory.
     *
     * @return the directories under this directory
     */
    List<ICloudDirectory<E>> listDirectories();

    /**
     * Returns a sub directory of this directory (possibly already existing).
     *
     * @param name a directory under this directory (e.g. "subdirectory")
     * @return a potentially non-existing directory under this directory
     */
    ICloudDirectory<E> getSubDirectory(String name);

    /**
     * Returns a path through an entity under this directory (possibly already existing).
     *
     * @param name the name of the entity under this directory (e.g. "entity1.txt")
     * @return an existing or non-existing path through an entity under this directory
     */
    ICloudEntityPath<E> getEntity(String name);

}
