// Stand-in for the host application's cloud plug-ins (stubs/host, see README).
package com.ixdaro.vallarel.application.internal.loading.cloud;

import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.source.csv.impl.CloudDirectoryCsvTopic;
import com.ixdaro.cloud.common.api.source.csv.impl.CloudEntityCsvTopic;
import com.ixdaro.source.csv.api.CsvParserConfiguration;

/** Makes the CSV topics of the paths of a cloud plug-in. */
public interface CloudCsvTopicFactory<E extends ICloudEntity> extends AutoCloseable {

	/** @return the key of the plug-in */
	String getKey();

	/** @return a topic of the entity of the path */
	CloudEntityCsvTopic<E> createTopic(
			String topic, CsvParserConfiguration parserConf, int pollingDelayInMs, ACloudPath<E, ?> cloudPath);

	/** @return a topic of the entities of the directory of the path whose names match the regex (all if null) */
	CloudDirectoryCsvTopic<E> createDirectoryTopic(
			String topic,
			CsvParserConfiguration parserConf,
			int pollingDelayInMs,
			ACloudPath<E, ?> cloudPath,
			String filenameRegex);
}
