package com.ixdaro.cloud.common.api.entity.impl;

import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;

import java.util.Objects;

/**
 * Base path of an entity: its name in its bucket. Two paths are equal when they are of the same
 * class and name the same entity of the same bucket.
 *
 * @param <EntityT> the type of cloud entities
 */
public abstract class AEntityPath<EntityT extends ICloudEntity> implements ICloudEntityPath<EntityT> {

	/** The name of the entity in its bucket. */
	protected final String name;

	/** The bucket of the entity. */
	protected final String bucket;

	/**
	 * @param name the name of the entity in its bucket
	 * @param bucket the bucket of the entity
	 */
	protected AEntityPath(final String name, final String bucket) {
		this.name = name;
		this.bucket = bucket;
	}

	/**
	 * @return the entity as it is now on the storage
	 */
	protected abstract EntityT doGetEntity();

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getBucket() {
		return bucket;
	}

	@Override
	public EntityT toEntity() {
		return doGetEntity();
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), bucket, name);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final AEntityPath<?> other = (AEntityPath<?>) obj;
		return Objects.equals(bucket, other.bucket) && Objects.equals(name, other.name);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [name=" + name + ", bucket=" + bucket + "]";
	}
}
