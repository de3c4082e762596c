package com.ixdaro.cloud.google.api.source.csv;

import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.source.csv.ICloudCsvDataProviderFactory;
import com.ixdaro.cloud.common.private_.source.csv.impl.CloudCsvDataProviderFactory;
import com.ixdaro.cloud.google.api.storage.GoogleEntity;
import com.ixdaro.cloud.google.internal.GoogleBlobChannel;

/** Google Cloud Storage based CsvDataProvider factory. */
public final class GoogleCsvDataProviderFactory {

  private GoogleCsvDataProviderFactory() {}

  /**
   * Create a factory for VallarelCsvDataProviders that wrap GoogleBlobChannel to access Google
   * Cloud Storage.
   *
   * @param config CloudFetchingConfig.
   */
  public static ICloudCsvDataProviderFactory<GoogleEntity> create(CloudFetchingConfig config) {
    return new CloudCsvDataProviderFactory<>(GoogleBlobChannel.class, config);
  }
}
