package com.ixdaro.cloud.common.private_.source.csv.impl;

import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.internal.fetch.impl.AConcurrentlyFetchingChannel;
import com.ixdaro.cloud.common.private_.impl.CloudFileInfo;
import com.ixdaro.source.csv.api.ICsvDataProvider;
import com.ixdaro.source.csv.api.IFileInfo;
import com.ixdaro.tech.core.internal.registry.impl.Factory;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.ExecutorService;

/** Implementation of {@link ICsvDataProvider} that reads data from a cloud storage. */
public class CloudCsvDataProvider<EntityT extends ICloudEntity>
		implements ICsvDataProvider<ICloudEntityPath<EntityT>> {

	/** Configuration that defines parameters for reading concurrently from cloud storage. */
	protected final CloudFetchingConfig config;

	/** Location of the file in a cloud storage. */
	protected final ICloudEntityPath<EntityT> path;

	/** Information about the accessed file. */
	protected final IFileInfo<ICloudEntityPath<EntityT>> info;

	/**
	 * Factory that creates an instance of an {@link AConcurrentlyFetchingChannel} based on given
	 * parameters.
	 */
	protected final Factory<? extends AConcurrentlyFetchingChannel<EntityT>> factory;

	/** Executor service */
	private final ExecutorService executor;

	/**
	 * Constructor.
	 *
	 * @param fetchingChannelClass class of the {@link AConcurrentlyFetchingChannel} to create
	 * @param path location of the file in a cloud storage
	 * @param config configuration that defines parameters for reading concurrently from cloud
	 *        storage
	 * @param executor executor service for concurrent tasks
	 */
	public CloudCsvDataProvider(
			final Class<? extends AConcurrentlyFetchingChannel<EntityT>> fetchingChannelClass,
			final ICloudEntityPath<EntityT> path,
			final CloudFetchingConfig config,
			@Nullable final ExecutorService executor) {
		this.factory = new Factory<>(fetchingChannelClass);
		this.path = path;
		this.info = new CloudFileInfo<>(path);
		this.config = config;
		this.executor = executor;
	}

	@Override
	public IFileInfo<ICloudEntityPath<EntityT>> getFileInfo() {
		return this.info;
	}

	/**
	 * Opens the file.
	 *
	 * @return {@link AConcurrentlyFetchingChannel} reading data from the file
	 */
	@Override
	public ReadableByteChannel openReadableByteChannel() throws IOException {
		return this.factory.create(this.path, this.config, this.executor);
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " [path=" + this.path + "]";
	}

}
