package com.ixdaro.cloud.common.api.source.csv.impl;

import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.api.source.csv.ICloudCsvDataProviderFactory;
import com.ixdaro.cloud.common.api.source.csv.ICloudCsvTopic;
import com.ixdaro.source.csv.api.ACsvTopic;
import com.ixdaro.source.csv.api.ICsvDataProvider;
import com.ixdaro.source.csv.api.ICsvParserConfiguration;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Date;
import java.util.regex.Pattern;

/**
 * An abstract {@link ICsvTopic} that reads from a dynamic topic composed of entities located on the cloud.
 *
 * <p>
 * The topic can be configured to watch its entities periodically with the polling delay given
 * to the constructor.
 * </p>
 *
 * @see CloudDirectoryCsvTopic
 * @see CloudEntityCsvTopic
 */
public abstract class ACloudCsvTopic<EntityT extends ICloudEntity> extends ACsvTopic<ICloudEntityPath<EntityT>> implements ICloudCsvTopic<EntityT>{

	/**
	 * The actual entity parser factory
	 */
	protected final ICloudCsvDataProviderFactory<EntityT> providerFactory;
	/**
	 * An optional regex pattern to filter the files names.
	 */
	protected Pattern pattern;

	/**
	 * Constructor
	 *
	 * @param topic the topic name
	 * @param configuration the configuration of the parser used to parse the csv data sources
	 * @param providerFactory the provider factory
	 */
	protected ACloudCsvTopic(String topic, ICsvParserConfiguration configuration, ICloudCsvDataProviderFactory<EntityT> providerFactory) {
		// A null regex leaves the pattern null, so no filter applies, and the polling delay is 0.
		this(topic, configuration, providerFactory, null, 0);
	}

	/**
	 * Constructor
	 *
	 * @param topic the topic name
	 * @param configuration the configuration of the parser used to parse the csv data sources
	 * @param providerFactory the provider factory
	 * @param regex the regex filtering the entity names that must be processed
	 * @param pollingDelayInMs polling delay in ms
	 *
	 * @deprecated Will be removed with {@link #setPattern(Pattern)}
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	protected ACloudCsvTopic(String topic, ICsvParserConfiguration configuration, ICloudCsvDataProviderFactory<EntityT> providerFactory, String regex, int pollingDelayInMs) {
		super(topic, configuration, pollingDelayInMs);
		this.providerFactory = providerFactory;
		// The regex is compiled once, so an invalid expression throws PatternSyntaxException at
		// construction.
		this.pattern = regex != null ? Pattern.compile(regex) : null;
	}

	/**
	 * Constructor.
	 *
	 * @param topic the topic name
	 * @param configuration the configuration of the parser used to parse the csv data sources
	 * @param providerFactory the provider factory
	 * @param pollingDelayInMs polling delay in ms
	 */
	protected ACloudCsvTopic(String topic, ICsvParserConfiguration configuration, ICloudCsvDataProviderFactory<EntityT> providerFactory, int pollingDelayInMs) {
		super(topic, configuration, pollingDelayInMs);
		// The pattern stays null here; subclasses that filter assign it after this call.
		this.providerFactory = providerFactory;
	}

	/**
	 * Use a {@link Pattern} to filter the cloud entities in the directory to be
	 * watched. If <code>null</code>, then no filter is applied.
	 *
	 * @param pattern the pattern
	 */
	@Override
	public void setPattern(final Pattern pattern) {
		// Passing null removes the filter.
		this.pattern = pattern;
	}

	@Override
	public long getLastModifiedTime(ICloudEntityPath<EntityT> identifier) {
		final Date date = identifier.getLastModifiedTime();
		// A null date is taken to mean the entity is absent, and is thrown rather than returned as
		// a timestamp.
		if (null == date) {
			throw new IxdaRoRuntimeException(identifier + " does not exist");
		}
		return date.getTime();
	}

	@Override
	protected ICsvDataProvider<ICloudEntityPath<EntityT>> createCsvDataProvider(ICloudEntityPath<EntityT> identifier, ResourceStatus status) {
		// The status is not used; the provider depends only on the identifier.
		return providerFactory.create(identifier);
	}
}
