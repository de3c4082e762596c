package com.ixdaro.cloud.common.api.entity;

import java.nio.channels.SeekableByteChannel;
import java.util.function.Function;

/**
 * Creates the channels that read the content of cloud entities.
 *
 * @param <EntityT> the type of cloud entities
 */
@FunctionalInterface
public interface ICloudEntityChannelFactory<EntityT extends ICloudEntity>
		extends Function<ICloudEntityPath<EntityT>, SeekableByteChannel> {

	/**
	 * @param path the path of the entity
	 * @return a channel reading the content of the entity
	 */
	SeekableByteChannel createChannel(ICloudEntityPath<EntityT> path);

	@Override
	default SeekableByteChannel apply(final ICloudEntityPath<EntityT> path) {
		return createChannel(path);
	}
}
