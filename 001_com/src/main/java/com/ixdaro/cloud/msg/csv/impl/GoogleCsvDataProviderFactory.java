/*
 * Binds the generic CSV provider factory to GoogleBlobChannel. Each provider it creates reads its
 * object through that channel type under the given fetching config.
 */
package com.ixdaro.cloud.msg.csv.impl;

import com.ixdaro.cloud.fetch.impl.CloudFetchingConfig;
import com.ixdaro.cloud.google.storage.fetch.impl.GoogleBlobChannel;
import com.ixdaro.cloud.source.csv.impl.ACloudCSVTopic;
import com.google.cloud.storage.Blob;

/**
 * Implementation of {@link com.ixdaro.cloud.source.csv.ICloudCsvDataProviderFactory} for Google Cloud.
 *
 */
public class GoogleCsvDataProviderFactory extends
        ACloudCSVTopic.ACloudCsvDataProviderFactory<Blob> {

    public GoogleCsvDataProviderFactory(final CloudFetchingConfig config) {
        super(GoogleBlobChannel.class, config);
    }
}
