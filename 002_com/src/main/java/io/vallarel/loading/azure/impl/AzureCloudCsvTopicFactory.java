/*
 * Builds CSV topics over Azure blobs: a single-blob topic from the path's entity view, or a
 * directory topic from its directory view. Both kinds of topic share the one data provider factory
 * that each instance creates.
 */
package io.vallarel.loading.azure.impl;

import com.ixdaro.cloud.fetch.impl.CloudFetchingConfig;
import com.ixdaro.cloud.msg.csv.impl.AzureCsvDataProviderFactory;
import com.ixdaro.cloud.source.csv.impl.CloudDirectoryCSVTopic;
import com.ixdaro.cloud.source.csv.impl.CloudEntityCSVTopic;
import com.azure.storage.blob.specialized.BlobClientBase;
import com.selsaren.msg.csv.ICSVParserConfiguration;

import io.vallarel.loading.azure.AzurePlugin;
import io.vallarel.loading.cloud.ACloudPath;
import io.vallarel.loading.cloud.CloudCsvTopicFactory;

/**
 * Azure implementation of {@link CloudCsvTopicFactory}.
 *
 *
 */
public class AzureCloudCsvTopicFactory implements CloudCsvTopicFactory<BlobClientBase> {

	/** The {@link AzureCsvDataProviderFactory} to use to create the channels from an Azure source. */
	protected final AzureCsvDataProviderFactory azureCsvDataProviderFactory =
			new AzureCsvDataProviderFactory(new CloudFetchingConfig(10));

	@Override
	public String getKey() {
		return AzurePlugin.KEY;
	}

	@Override
	public CloudEntityCSVTopic<BlobClientBase> createTopic(String topic,
			ICSVParserConfiguration parserConf,
			int pollingDelayInMs,
			ACloudPath<?, ?> cloudPath) {
		// For an AzurePath, the entity view includes client-side decryption when a key pair config
		// was given.
		return new CloudEntityCSVTopic<>(
				topic,
				parserConf,
				azureCsvDataProviderFactory,
				cloudPath.toEntityPath(),
				pollingDelayInMs);
	}

	@Override
	public CloudDirectoryCSVTopic<BlobClientBase> createDirectoryTopic(String topic,
			ICSVParserConfiguration parserConf,
			int pollingDelayInMs,
			ACloudPath<?, ?> cloudPath,
			String regex) {
		// Unlike createTopic, no decryption is set up here, because AzurePath.toCloudDirectory
		// builds a plain directory from the client, container and key.
		return new CloudDirectoryCSVTopic<>(
				topic,
				parserConf,
				azureCsvDataProviderFactory,
				cloudPath.toCloudDirectory(),
				regex,
				pollingDelayInMs);
	}

}
