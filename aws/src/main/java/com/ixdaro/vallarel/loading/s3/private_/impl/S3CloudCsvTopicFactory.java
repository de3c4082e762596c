/*
 * Builds CSV topics over S3 paths, either for one object or for a directory with a file pattern.
 * All topics share one CSV data provider factory created in the constructor, and close() closes
 * that shared factory.
 */
package com.ixdaro.vallarel.loading.s3.private_.impl;

import com.ixdaro.vallarel.application.internal.loading.cloud.ACloudPath;
import com.ixdaro.vallarel.application.internal.loading.cloud.CloudCsvTopicFactory;
import com.ixdaro.vallarel.loading.s3.internal.AwsPlugin;
import com.ixdaro.cloud.aws.api.s3.entity.S3Entity;
import com.ixdaro.cloud.aws.api.s3.entity.impl.S3CloudDirectory;
import com.ixdaro.cloud.aws.api.source.csv.AwsCsvDataProviderFactory;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.source.csv.ICloudCsvDataProviderFactory;
import com.ixdaro.cloud.common.api.source.csv.impl.CloudDirectoryCsvTopic;
import com.ixdaro.cloud.common.api.source.csv.impl.CloudEntityCsvTopic;
import com.ixdaro.source.csv.api.CsvParserConfiguration;

import software.amazon.awssdk.services.s3.S3Client;

/**
 * csv topic factory for aws
 *
 */
public class S3CloudCsvTopicFactory implements CloudCsvTopicFactory<S3Entity> {

	protected final ICloudCsvDataProviderFactory<S3Entity> awsCsvDataProviderFactory;

	public S3CloudCsvTopicFactory() {
		// Every topic from this factory shares this fixed download thread count of 10.
		final int downloadThreadCount = 10;
		awsCsvDataProviderFactory = AwsCsvDataProviderFactory.create(
				CloudFetchingConfig.builder()
						.downloadThreadCount(downloadThreadCount)
						.build());
	}

	@Override
	public String getKey() {
		return AwsPlugin.PLUGIN_KEY;
	}

	@Override
	public CloudEntityCsvTopic<S3Entity> createTopic(final String topic, final CsvParserConfiguration parserConf, final int pollingDelayInMs,
			final ACloudPath<S3Entity, ?> cloudPath) {
		// For a single-object topic, the path is turned into an entity path that carries its
		// client, bucket and key.
		return new CloudEntityCsvTopic<>(
				topic, parserConf, awsCsvDataProviderFactory,
				cloudPath.toEntityPath(), pollingDelayInMs);

	}

	@Override
	public CloudDirectoryCsvTopic<S3Entity> createDirectoryTopic(final String topic, final CsvParserConfiguration parserConf, final int pollingDelayInMs,
			final ACloudPath<S3Entity, ?> cloudPath, final String pattern) {
		// The client is cast to S3Client, and the directory is built from the path's bucket and
		// key; the pattern is passed through unchanged to the directory topic.
		return new CloudDirectoryCsvTopic<>(
				topic,
				parserConf,
				awsCsvDataProviderFactory,
				new S3CloudDirectory((S3Client) cloudPath.getClient(), cloudPath.getBucket(), cloudPath.getKey()),
				pattern,
				pollingDelayInMs
		);
	}

	@Override
	public void close() throws Exception {
		awsCsvDataProviderFactory.close();
	}
}
