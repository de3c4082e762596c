// Stand-in for the host application's cloud plug-ins (stubs/host, see README).
package com.ixdaro.vallarel.application.internal.loading.cloud;

import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.vallarel.application.internal.plugins.Plugin;

import java.nio.channels.SeekableByteChannel;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

/**
 * A plug-in that loads files from a cloud storage.
 *
 * @param <E> the type of the storage's entities
 * @param <C> the type of the storage's client
 */
public interface CloudPlugin<E extends ICloudEntity, C> extends Plugin {

	CloudCsvTopicFactory<E> createCsvTopicFactory();

	/**
	 * @param fullPath a URL of the storage
	 * @param pattern a glob that the files of a directory must match, or null
	 * @param config the plug-in's settings (client-side encryption), or null
	 * @return the path, empty if this plug-in does not read such URLs
	 */
	Optional<? extends ACloudPath<E, C>> parsePath(String fullPath, String pattern, Map<String, Object> config);

	Function<ICloudEntityPath<E>, ? extends SeekableByteChannel> createChannelFactory(
			CloudFetchingConfig cloudConfig, ExecutorService executorService);
}
