/*
 * Builds single-entity and directory CSV topics over Azure blobs, handing every topic the one data
 * provider factory created in the constructor. Closing this object closes that shared factory,
 * which every topic it built still references.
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

/** Utility class to generate CSV topics using Azure Entities. */
public class AzureCloudCsvTopicFactory implements CloudCsvTopicFactory<IAzureEntity> {

  /** The data provider factory used by the built topics. */
  protected final ICloudCsvDataProviderFactory<IAzureEntity> azureCsvDataProviderFactory;

  /** Default constructor with 10 threads to download data. */
  public AzureCloudCsvTopicFactory() {
    super();
    // One provider factory per topic factory, with downloadThreadCount set to 10; every topic
    // created here downloads through it.
    azureCsvDataProviderFactory =
        AzureCsvDataProviderFactory.create(
            CloudFetchingConfig.builder().downloadThreadCount(10).build());
  }

  @Override
  public String getKey() {
    return AzurePlugin.PLUGIN_KEY;
  }

  @Override
  public CloudEntityCsvTopic<IAzureEntity> createTopic(
      final String topic,
      final CsvParserConfiguration parserConf,
      final int pollingDelayInMs,
      final ACloudPath<IAzureEntity, ?> cloudPath) {
    // The polling delay comes last in the CloudEntityCsvTopic constructor, after the entity path
    // converted from cloudPath, unlike its position in this method's parameters.
    return new CloudEntityCsvTopic<>(
        topic,
        parserConf,
        azureCsvDataProviderFactory,
        cloudPath.toEntityPath(),
        pollingDelayInMs);
  }

  @Override
  public CloudDirectoryCsvTopic<IAzureEntity> createDirectoryTopic(
      final String topic,
      final CsvParserConfiguration parserConf,
      final int pollingDelayInMs,
      final ACloudPath<IAzureEntity, ?> cloudPath,
      final String regex) {
    // Here the regex goes before the polling delay, and the path is converted to a directory
    // instead of an entity path.
    return new CloudDirectoryCsvTopic<>(
        topic,
        parserConf,
        azureCsvDataProviderFactory,
        cloudPath.toCloudDirectory(),
        regex,
        pollingDelayInMs);
  }

  @Override
  public void close() throws Exception {
    // This closes the provider factory shared by all topics built by this instance, not only one
    // topic's resources.
    this.azureCsvDataProviderFactory.close();
  }
}
