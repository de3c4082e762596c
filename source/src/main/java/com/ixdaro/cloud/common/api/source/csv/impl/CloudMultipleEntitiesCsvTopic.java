package com.ixdaro.cloud.common.api.source.csv.impl;

import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.api.source.csv.ICloudCsvDataProviderFactory;
import com.ixdaro.source.csv.api.ICsvParserConfiguration;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * An {@link ICsvTopic} that reads from a collection of cloud entities, that updates when one of those files is modified.
 *
 */
public final class CloudMultipleEntitiesCsvTopic<EntityT extends ICloudEntity>  extends ACloudCsvTopic<EntityT> {

	/**
	 * The watched entities
	 */
	private final Set<ICloudEntityPath<EntityT>> paths;

	/**
	 * Constructor.
	 *
	 * @param topic the topic name
	 * @param configuration the configuration of the parser used to parse the csv data sources
	 * @param providerFactory the provider factory
	 * @param paths the set of paths to the entities
	 */
	public CloudMultipleEntitiesCsvTopic(String topic, ICsvParserConfiguration configuration,  ICloudCsvDataProviderFactory<EntityT> providerFactory, Set<ICloudEntityPath<EntityT>> paths) {
		super(topic, configuration, providerFactory);
		// The set is kept by reference, so later changes by the caller show up in initialState.
		this.paths = paths;
	}

	/**
	 * Constructor.
	 *
	 * @param topic the topic name
	 * @param configuration the configuration of the parser used to parse the csv data sources
	 * @param providerFactory the provider factory
	 * @param paths the set of paths to the entities
	 * @param pollingDelayInMs polling delay in ms
	 */
	public CloudMultipleEntitiesCsvTopic(String topic, ICsvParserConfiguration configuration, ICloudCsvDataProviderFactory<EntityT> providerFactory, Set<ICloudEntityPath<EntityT>> paths, int pollingDelayInMs) {
		super(topic, configuration, providerFactory, pollingDelayInMs);
		this.paths = paths;
	}

	@Override
	protected Set<ICloudEntityPath<EntityT>> initialState() {
		// Only paths that exist at call time are kept, each checked separately. An empty or
		// all-missing set gives an empty state. The pattern is not applied here.
		return paths.stream().filter(ICloudEntityPath::exists).collect(Collectors.toSet());
	}

}
