/*
 * Builds CSV topics over Google Cloud Storage, either for a single object or for a directory
 * together with a regular expression. Every topic it creates shares one data provider factory,
 * built when this topic factory is constructed and set to ten download threads. Closing the topic
 * factory closes that shared provider factory.
 */
package com.ixdaro.vallarel.loading.gcp.private_.impl;

import com.ixdaro.vallarel.application.internal.loading.cloud.ACloudPath;
import com.ixdaro.vallarel.application.internal.loading.cloud.CloudCsvTopicFactory;
import com.ixdaro.vallarel.loading.gcp.internal.GcpPlugin;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.source.csv.ICloudCsvDataProviderFactory;
import com.ixdaro.cloud.common.api.source.csv.impl.CloudDirectoryCsvTopic;
import com.ixdaro.cloud.common.api.source.csv.impl.CloudEntityCsvTopic;
import com.ixdaro.cloud.google.api.source.csv.GoogleCsvDataProviderFactory;
import com.ixdaro.cloud.google.api.storage.GoogleEntity;
import com.ixdaro.source.csv.api.CsvParserConfiguration;

/** Google Cloud VallarelCsvTopicFactory. */
public class GoogleCloudCsvTopicFactory implements CloudCsvTopicFactory<GoogleEntity> {

  /** The Google Data Provider Factory. */
  protected final ICloudCsvDataProviderFactory<GoogleEntity> googleCsvDataProviderFactory =
      GoogleCsvDataProviderFactory.create(
          CloudFetchingConfig.builder().downloadThreadCount(10).build());

  @Override
  public String getKey() {
    // Shares its key with GcpPlugin.
    return GcpPlugin.PLUGIN_KEY;
  }

  @Override
  public CloudEntityCsvTopic<GoogleEntity> createTopic(
      String topic,
      CsvParserConfiguration parserConf,
      int pollingDelayInMs,
      ACloudPath<GoogleEntity, ?> cloudPath) {
    // The cloud path is narrowed to a single entity path, and the polling delay is passed through
    // in milliseconds.
    return new CloudEntityCsvTopic<>(
        topic,
        parserConf,
        this.googleCsvDataProviderFactory,
        cloudPath.toEntityPath(),
        pollingDelayInMs);
  }

  @Override
  public CloudDirectoryCsvTopic<GoogleEntity> createDirectoryTopic(
      String topic,
      CsvParserConfiguration parserConf,
      int pollingDelayInMs,
      ACloudPath<GoogleEntity, ?> cloudPath,
      String regex) {
    // Here the path becomes a directory instead, and the regex is handed to the directory topic
    // with it.
    return new CloudDirectoryCsvTopic<>(
        topic,
        parserConf,
        this.googleCsvDataProviderFactory,
        cloudPath.toCloudDirectory(),
        regex,
        pollingDelayInMs);
  }

  @Override
  public void close() throws Exception {
    // Closes the provider factory that every topic created here was given.
    this.googleCsvDataProviderFactory.close();
  }
}
