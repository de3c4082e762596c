package com.ixdaro.cloud.common.api.source.csv.impl;

import com.ixdaro.cloud.common.api.entity.ICloudDirectory;
import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.api.source.csv.ICloudCsvDataProviderFactory;
import com.ixdaro.source.csv.api.ICsvParserConfiguration;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * An {@link ICsvTopic} that reads from a directory and updates its state based on
 * changes occurring in this directory.
 *
 */
public final class CloudDirectoryCsvTopic<EntityT extends ICloudEntity>  extends ACloudCsvTopic<EntityT> {

	/**
	 * The watched directory
	 */
	private final ICloudDirectory<EntityT> directory;

	/**
	 * Constructor.
	 *
	 * @param topic the topic name
	 * @param configuration the configuration of the parser used to parse the csv data sources
	 * @param providerFactory the provider factory
	 * @param directory the directory to watch
	 * @param regex the regex filtering the entity names that must be processed
	 */
	public CloudDirectoryCsvTopic(String topic, ICsvParserConfiguration configuration, ICloudCsvDataProviderFactory<EntityT> providerFactory, ICloudDirectory<EntityT> directory, String regex) {
		// Goes through the regex constructor, so an invalid regex fails here.
		this(topic, configuration, providerFactory, directory, regex, -1);
	}

	/**
	 * Constructor.
	 *
	 * @param topic the topic name
	 * @param configuration the configuration of the parser used to parse the csv data sources
	 * @param providerFactory the provider factory
	 * @param directory the directory to watch
	 * @param regex the regex filtering the entity names that must be processed
	 * @param pollingDelayInMs polling delay in ms
	 */
	public CloudDirectoryCsvTopic(String topic, ICsvParserConfiguration configuration, ICloudCsvDataProviderFactory<EntityT> providerFactory, ICloudDirectory<EntityT> directory, String regex, int pollingDelayInMs) {
		super(topic, configuration, providerFactory, regex, pollingDelayInMs);
		this.directory = directory;
	}

	/**
	* Constructor.
	*
	* @param topic the topic name
	* @param configuration the configuration of the parser used to parse the csv data sources
	* @param providerFactory the provider factory
	* @param directory the directory to watch
	* @param pattern the pattern filtering the entity names that must be processed, or <code>null</code>
	* @param pollingDelayInMs polling delay in ms
	*/
	public CloudDirectoryCsvTopic(String topic, ICsvParserConfiguration configuration, ICloudCsvDataProviderFactory<EntityT> providerFactory, ICloudDirectory<EntityT> directory, Pattern pattern, int pollingDelayInMs) {
		super(topic, configuration, providerFactory, pollingDelayInMs);
		this.directory = directory;
		// Assigned after super because that constructor leaves the pattern unset; null keeps every
		// entity.
		this.pattern = pattern;
	}

	@Override
	protected Set<ICloudEntityPath<EntityT>> initialState() {
		// Recursive listing, so entities in nested subdirectories are part of the topic too.
		final List<ICloudEntityPath<EntityT>> entities = directory.listEntities(true);
		if (entities.isEmpty()) {
			return Collections.emptySet();
		}
		if (null == pattern) {
			return new HashSet<>(entities);
		}
		// matches() needs the whole name to match, not a substring. ".*\\.csv" keeps "a.csv",
		// while "csv" alone would not. Paths that are equal collapse into one set element.
		return entities.stream()
				.filter(it -> this.pattern.matcher(it.getName()).matches())
				.collect(Collectors.toSet());
	}

}
