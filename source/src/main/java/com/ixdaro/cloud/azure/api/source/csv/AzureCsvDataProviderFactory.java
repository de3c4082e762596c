package com.ixdaro.cloud.azure.api.source.csv;

import com.ixdaro.cloud.azure.api.storage.entity.IAzureEntity;
import com.ixdaro.cloud.azure.internal.AzureBlobChannel;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.source.csv.ICloudCsvDataProviderFactory;
import com.ixdaro.cloud.common.private_.source.csv.impl.CloudCsvDataProviderFactory;

/** Stateless utility to create instances of {@link ICloudCsvDataProviderFactory}. */
public final class AzureCsvDataProviderFactory {

  /**
   * Only static methods; no instances.
   */
  private AzureCsvDataProviderFactory() {}

  /**
   * Creates a new factory of CSV data providers to download blobs stored on Azure's Blob Storage.
   *
   * @param config The configuration to use to fetch blobs
   * @return The data provider
   */
  public static ICloudCsvDataProviderFactory<IAzureEntity> create(
      final CloudFetchingConfig config) {
    // The channel type is passed as a class, and the generic factory uses it to fetch each blob
    // with the given config.
    return new CloudCsvDataProviderFactory<>(AzureBlobChannel.class, config);
  }
}
