/*
 * Creates CSV topics over Azure entities: createTopic reads the single entity the path points to,
 * and createDirectoryTopic reads the files in a directory whose names match a regex. Every topic
 * made by one factory shares the same data provider factory, which downloads with ten threads.
 * close shuts down that shared provider, which affects every topic made here.
 */
package com.ixdaro.vallarel.loading.azure.private_.impl;

import com.ixdaro.vallarel.application.internal.loading.cloud.ACloudPath;
import com.ixdaro.vallarel.application.internal.loading.cloud.CloudCsvTopicFactory;
import com.ixdaro.vallarel.loading.azure.internal.AzurePlugin;
import com.ixdaro.cloud.azure.api.source.csv.AzureCsvDataProviderFactory;
import com.ixdaro.cloud.azure.api.storage.entity.IAzureEntity;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.source.csv.ICloudCsvDataProviderFactory;
import com.ixdaro.cloud.common.api.source.csv.impl.CloudDirectoryCsvTopic;
import com.ixdaro.cloud.common.api.source.csv.impl.CloudEntityCsvTopic;
import com.ixdaro.source.csv.api.CsvParserConfiguration;

/**
 * Implementation of {@link CloudCsvTopicFactory} for Azure potentially encrypted Blob topics.
 *
 */
public class AzureCloudCsvTopicFactory implements CloudCsvTopicFactory<IAzureEntity> {

  /** Provider for Azure CSV topics data. */
  protected final ICloudCsvDataProviderFactory<IAzureEntity> azureCsvDataProviderFactory =
      AzureCsvDataProviderFactory.create(CloudFetchingConfig.builder().downloadThreadCount(10).build());

  @Override
  public String getKey() {
    // Returns the plugin key, which pairs this factory with AzurePlugin.
    return AzurePlugin.PLUGIN_KEY;
  }

  @Override
  public CloudEntityCsvTopic<IAzureEntity> createTopic(
      String topic,
      CsvParserConfiguration parserConf,
      int pollingDelayInMs,
      ACloudPath<IAzureEntity, ?> cloudPath) {
    // For an AzurePath, toEntityPath returns an encrypted blob path when a key pair config is
    // present, and a plain blob path otherwise.
    return new CloudEntityCsvTopic<>(
        topic,
        parserConf,
        azureCsvDataProviderFactory,
        cloudPath.toEntityPath(),
        pollingDelayInMs);
  }

  @Override
  public CloudDirectoryCsvTopic<IAzureEntity> createDirectoryTopic(
      String topic,
      CsvParserConfiguration parserConf,
      int pollingDelayInMs,
      ACloudPath<IAzureEntity, ?> cloudPath,
      String filenameRegex) {
    // The filename regex is applied to entries of the directory that toCloudDirectory builds from
    // the container and key.
    return new CloudDirectoryCsvTopic<>(
        topic,
        parserConf,
        azureCsvDataProviderFactory,
        cloudPath.toCloudDirectory(),
        filenameRegex,
        pollingDelayInMs);
  }

  @Override
  public void close() throws Exception {
    // The provider factory is shared by all topics this factory created, so closing it affects
    // each of them.
    azureCsvDataProviderFactory.close();
  }
}
