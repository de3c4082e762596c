/*
 * Builds CSV data provider factories for Azure blobs by plugging Azure parts into the generic
 * cloud CSV provider factory. The parts are the blob channel type and a batch requester that looks
 * up last-modified times. The requester gets these times from a single prefix listing of an
 * entity's container and keeps only the requested blob names.
 */
package com.ixdaro.cloud.azure.api.source.csv;

import com.ixdaro.cloud.azure.api.storage.entity.AzureEntity;
import com.ixdaro.cloud.azure.api.storage.entity.IAzureEntity;
import com.ixdaro.cloud.azure.api.storage.entity.impl.AAzureBlobPath;
import com.ixdaro.cloud.azure.internal.AzureBlobChannel;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.api.source.csv.ICloudCsvDataProviderFactory;
import com.ixdaro.cloud.common.internal.source.csv.ABatchRequester;
import com.ixdaro.cloud.common.private_.source.csv.impl.CloudCsvDataProviderFactory;
import com.azure.storage.blob.models.ListBlobsOptions;

import java.util.Map;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

/**
 * Utility class for creating Azure {@link ICloudCsvDataProviderFactory}.
 */
@UtilityClass
public class AzureCsvDataProviderFactory {

	/**
	 * Creates a CSV data provider factory reading Azure blobs.
	 *
	 * @param config the fetching configuration
	 * @return a {@link ICloudCsvDataProviderFactory}
	 */
	public ICloudCsvDataProviderFactory<IAzureEntity> create(final CloudFetchingConfig config) {
		// The config and a new batch requester are handed to the shared CSV provider factory,
		// together with the channel class used to read blobs.
		return new CloudCsvDataProviderFactory<>(AzureBlobChannel.class, config, new BatchRequester());
	}

	/**
	 * A {@link ABatchRequester} using Azure specific APIs.
	 */
	private static class BatchRequester extends ABatchRequester<IAzureEntity, AAzureBlobPath> {

		@Override
		protected Map<ICloudEntityPath<IAzureEntity>, Long> getAllModifiedTimesFrom(
				final AAzureBlobPath entity,
				final String bucket,
				final String prefix,
				final Map<String, ICloudEntityPath<IAzureEntity>> keys
		) {
			// One listing of blobs under the prefix, filtered by name, gives path-to-epoch-millis
			// entries. For example, with prefix "data/", keys holding only "data/a.csv" and a
			// listing of data/a.csv and data/b.csv, the result maps the path for a.csv to its
			// last-modified millis. A requested name with no listed blob is absent from the map.
			return entity.getContainer().listBlobs(new ListBlobsOptions().setPrefix(prefix), null).stream()
					.filter(blob -> keys.containsKey(blob.getName()))
					.collect(Collectors.toMap(
							blob -> keys.get(blob.getName()),
							blob -> AzureEntity.convertOffsetDate(blob.getProperties().getLastModified()).getTime()
					));
		}
	}
}
