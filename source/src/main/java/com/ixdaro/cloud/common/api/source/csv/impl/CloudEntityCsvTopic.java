package com.ixdaro.cloud.common.api.source.csv.impl;

import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.api.source.csv.ICloudCsvDataProviderFactory;
import com.ixdaro.source.csv.api.ICsvParserConfiguration;

import java.util.Collections;
import java.util.Set;

/**
 * An {@link ICsvTopic} that reads from a cloud entity, that updates when the file is modified.
 *
 */
public final class CloudEntityCsvTopic<EntityT extends ICloudEntity>  extends ACloudCsvTopic<EntityT> {

	/**
	 * The watched entity
	 */
	private final ICloudEntityPath<EntityT> path;

	/**
	 * Constructor.
	 *
	 * @param topic the topic name
	 * @param configuration the configuration of the parser used to parse the csv data sources
	 * @param providerFactory the provider factory
	 * @param path the path to the entity
	 */
	public CloudEntityCsvTopic(String topic, ICsvParserConfiguration configuration,  ICloudCsvDataProviderFactory<EntityT> providerFactory, ICloudEntityPath<EntityT> path) {
		// No regex or polling delay is passed, so the superclass uses a null pattern and a delay
		// of 0.
		super(topic, configuration, providerFactory);
		this.path = path;
	}

	/**
	 * Constructor.
	 *
	 * @param topic the topic name
	 * @param configuration the configuration of the parser used to parse the csv data sources
	 * @param providerFactory the provider factory
	 * @param path the path to the entity
	 * @param pollingDelayInMs polling delay in ms
	 */
	public CloudEntityCsvTopic(String topic, ICsvParserConfiguration configuration, ICloudCsvDataProviderFactory<EntityT> providerFactory, ICloudEntityPath<EntityT> path, int pollingDelayInMs) {
		super(topic, configuration, providerFactory, pollingDelayInMs);
		this.path = path;
	}

	@Override
	protected Set<ICloudEntityPath<EntityT>> initialState() {
		// A missing entity gives an empty initial state rather than an error; existence is checked
		// on each call.
		if(!path.exists()) {
			return Collections.emptySet();
		}
		// The returned set is immutable and holds only this path.
		return Collections.singleton(path);
	}
}
