package com.ixdaro.cloud.common.internal.source.csv;

import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;

import java.util.Map;

/**
 * Requests the last modification times of several entities of a bucket in one listing.
 *
 * @param <EntityT> the type of cloud entities
 * @param <PathT> the type of the paths through which the bucket is listed
 */
public abstract class ABatchRequester<EntityT extends ICloudEntity, PathT extends ICloudEntityPath<EntityT>> {

	/**
	 * @param entity a path of the bucket, through which it is listed
	 * @param bucket the bucket
	 * @param prefix the prefix of the names of the entities
	 * @param keys the paths of the entities by their names
	 * @return the last modification time of each entity of the keys that was found
	 */
	protected abstract Map<ICloudEntityPath<EntityT>, Long> getAllModifiedTimesFrom(
			PathT entity,
			String bucket,
			String prefix,
			Map<String, ICloudEntityPath<EntityT>> keys);
}
