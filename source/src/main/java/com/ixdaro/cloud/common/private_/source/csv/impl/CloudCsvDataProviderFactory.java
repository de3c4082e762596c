package com.ixdaro.cloud.common.private_.source.csv.impl;

import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.api.source.csv.ICloudCsvDataProviderFactory;
import com.ixdaro.cloud.common.internal.fetch.impl.AConcurrentlyFetchingChannel;
import com.ixdaro.cloud.common.internal.source.csv.ABatchRequester;
import com.ixdaro.source.csv.api.ICsvDataProvider;
import com.ixdaro.tech.concurrency.internal.util.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Creates the data providers that read cloud entities through concurrently fetching channels of a
 * given class, all the channels sharing the download threads of this factory.
 *
 * @param <EntityT> the type of cloud entities
 */
public class CloudCsvDataProviderFactory<EntityT extends ICloudEntity> implements ICloudCsvDataProviderFactory<EntityT> {

	protected final Class<? extends AConcurrentlyFetchingChannel<EntityT>> channelClass;
	protected final CloudFetchingConfig config;
	protected final ABatchRequester<EntityT, ?> batchRequester;
	protected final ExecutorService executor;

	/**
	 * @param channelClass the class of the channels, with a (path, config, executor) constructor
	 * @param config the fetching configuration
	 */
	public CloudCsvDataProviderFactory(
			final Class<? extends AConcurrentlyFetchingChannel<EntityT>> channelClass,
			final CloudFetchingConfig config) {
		this(channelClass, config, null);
	}

	/**
	 * @param channelClass the class of the channels, with a (path, config, executor) constructor
	 * @param config the fetching configuration
	 * @param batchRequester the requester of the last modification times of a bucket's entities
	 */
	public CloudCsvDataProviderFactory(
			final Class<? extends AConcurrentlyFetchingChannel<EntityT>> channelClass,
			final CloudFetchingConfig config,
			final ABatchRequester<EntityT, ?> batchRequester) {
		this.channelClass = channelClass;
		this.config = config;
		this.batchRequester = batchRequester;
		this.executor = Executors.newFixedThreadPool(config.getThreads(), new NamedThreadFactory("cloud-fetch"));
	}

	@Override
	public ICsvDataProvider<ICloudEntityPath<EntityT>> create(final ICloudEntityPath<EntityT> path) {
		return new CloudCsvDataProvider<>(this.channelClass, path, this.config, this.executor);
	}

	@Override
	public void close() {
		this.executor.shutdownNow();
	}
}
