package com.ixdaro.cloud.msg.csv.impl;

import com.ixdaro.cloud.azure.storage.fetch.impl.AzureBlobChannel;
import com.ixdaro.cloud.fetch.impl.CloudFetchingConfig;
import com.ixdaro.cloud.source.csv.impl.ACloudCSVTopic;
import com.azure.storage.blob.specialized.BlobClientBase;

/**
 * Azure implementation of the cloud CSV data provider factory, backed by {@link AzureBlobChannel}.
 *
 */
public class AzureCsvDataProviderFactory extends ACloudCSVTopic.ACloudCsvDataProviderFactory<BlobClientBase> {

    public AzureCsvDataProviderFactory(CloudFetchingConfig cloudConfig) {
        super(AzureBlobChannel.class, cloudConfig);
    }

}
