package com.ixdaro.cloud.source.csv.impl;

import com.ixdaro.cloud.entity.ICloudEntityPath;
import com.ixdaro.cloud.fetch.impl.AConcurrentlyFetchingChannel;
import com.ixdaro.cloud.fetch.impl.CloudFetchingConfig;
import com.ixdaro.cloud.source.csv.ICloudCsvDataProviderFactory;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.msg.csv.ICloudCSVTopic;
import com.ixdaro.msg.csv.impl.CloudCsvDataProvider;
import com.selsaren.msg.csv.ICSVParserConfiguration;
import com.selsaren.msg.csv.ICsvDataProvider;
import com.selsaren.msg.csv.impl.ACSVTopic;

import java.util.Date;
import java.util.regex.Pattern;

/**
 * The implementation of {@link ICloudCSVTopic}.
 * <p>
 * This abstract version leaves the {@link #initialState() initialState} method to the concrete implementation; the
 * data providers are created through an {@link ICloudCsvDataProviderFactory}.
 *
 */
public abstract class ACloudCSVTopic<E> extends ACSVTopic<ICloudEntityPath<E>> implements ICloudCSVTopic<E> {

	/**
	 * Creates one data provider per resource path reported by the topic.
	 */
	protected final ICloudCsvDataProviderFactory<E> providerFactory;
	/**
	 * null means no filtering; it may be replaced after construction through setPattern.
	 */
	protected Pattern pattern;

	protected ACloudCSVTopic(final String topic, final ICSVParserConfiguration configuration, final ICloudCsvDataProviderFactory<E> providerFactory) {
		// No filter and a polling delay of 0.
		this(topic, configuration, providerFactory, null, 0);
	}

	/**
	 * Constructor.
	 *
	 * @param topic            the name of the topic
	 * @param configuration    the {@link ICSVParserConfiguration} of the parser
	 * @param providerFactory  the {@link ICloudCsvDataProviderFactory} to use to read data from cloud resources
	 * @param regex            the {@code regex} representing the files on which querying should be filtered
	 * @param pollingDelayInMs the polling delay, in milliseconds
	 */
	protected ACloudCSVTopic(final String topic, final ICSVParserConfiguration configuration, final ICloudCsvDataProviderFactory<E> providerFactory, final String regex, final int pollingDelayInMs) {
		super(topic, configuration, pollingDelayInMs);
		this.providerFactory = providerFactory;
		// The regex is compiled once here, so an invalid expression fails at construction.
		this.pattern = regex != null ? Pattern.compile(regex) : null;
	}

	@Override
	public void setPattern(final Pattern pattern) {
		this.pattern = pattern;
	}

	@Override
	public long getLastModifiedTime(final ICloudEntityPath<E> path) {
		// Implementations return null for a missing resource, which cannot be expressed as a
		// timestamp.
		final Date date = path.getLastModifiedTime();
		if (null == date) {
			throw new IxdaRoRuntimeException(path + " does not exist");
		}
		return date.getTime();
	}

	@Override
	protected ICsvDataProvider<ICloudEntityPath<E>> createCSVDataProvider(final ICloudEntityPath<E> identifier, final ResourceStatus status) {
		return this.providerFactory.create(identifier);
	}

	/**
	 * Base implementation of an {@link ICloudCsvDataProviderFactory} for {@link AConcurrentlyFetchingChannel concurrently fetching channels}.
	 */
	public static abstract class ACloudCsvDataProviderFactory<T> implements ICloudCsvDataProviderFactory<T> {

		protected final Class<? extends AConcurrentlyFetchingChannel<T>> channelClass;
		protected final CloudFetchingConfig config;

		protected ACloudCsvDataProviderFactory(final Class<? extends AConcurrentlyFetchingChannel<T>> channelClass, final CloudFetchingConfig config) {
			this.channelClass = channelClass;
			this.config = config;
		}

		@Override
		public ICsvDataProvider<ICloudEntityPath<T>> create(final ICloudEntityPath<T> path) {
			// Each call creates a new provider; no provider is shared between paths.
			return new CloudCsvDataProvider<>(this.channelClass, path, this.config);
		}
	}

}
