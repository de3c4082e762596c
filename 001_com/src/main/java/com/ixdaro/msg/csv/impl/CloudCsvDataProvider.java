package com.ixdaro.msg.csv.impl;

import com.ixdaro.cloud.entity.ICloudEntityPath;
import com.ixdaro.cloud.fetch.impl.AConcurrentlyFetchingChannel;
import com.ixdaro.cloud.fetch.impl.CloudFetchingConfig;
import com.selsaren.msg.csv.ICsvDataProvider;
import com.selsaren.msg.csv.IFileInfo;
import com.quartetfs.fwk.types.impl.Factory;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/**
 * A {@link ICsvDataProvider} providing CSV data from a cloud location.
 *
 * @param <E>
 *            Type of the external file metadata
 */
public class CloudCsvDataProvider<E> implements ICsvDataProvider<ICloudEntityPath<E>> {

	/**
	 * Configuration for the fetching of the data
	 */
	protected final CloudFetchingConfig config;

	/**
	 * The (cloud) path of the CSV file
	 */
	protected final ICloudEntityPath<E> path;

	/**
	 * The data identifier of the CSV file
	 */
	protected final IFileInfo<ICloudEntityPath<E>> info;

	/**
	 * A factory for CSV readable channels
	 */
	protected final Factory<? extends AConcurrentlyFetchingChannel<E>> factory;


	/**
	 *
	 * Constructor
	 *
	 * @param channelClass
	 *            The type of the {@link AConcurrentlyFetchingChannel} used to fetch data from the cloud location
	 * @param path
	 *            The cloud path of the CSV file
	 * @param config
	 *        configuration for fetching data from cloud and reading it through a {@link ReadableByteChannel}
	 */
	public CloudCsvDataProvider(Class<? extends AConcurrentlyFetchingChannel<E> > channelClass, ICloudEntityPath<E> path, CloudFetchingConfig config) {
		// The channel class is instantiated reflectively, so it needs a constructor taking (path,
		// config).
		this.factory = new Factory<>(channelClass);
		this.path = path;
		// The file info is built once and shared by every call to getFileInfo.
		this.info = new CloudFileInfo<>(path);
		this.config = config;
	}

	@Override
	public IFileInfo<ICloudEntityPath<E>> getFileInfo() {
		return info;
	}

	@Override
	public ReadableByteChannel openReadableByteChannel() throws IOException {
		// Each call creates a new channel that starts fetching from the path; the caller owns it
		// and must close it.
		return factory.create(path, config);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName());
		sb.append(" [path=");
		sb.append(path);
		sb.append("]");

		return sb.toString();
	}

}
