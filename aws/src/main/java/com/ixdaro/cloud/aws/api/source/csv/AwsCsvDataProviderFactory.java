/*
 * Builds a CSV data provider factory for S3 by handing the shared CloudCsvDataProviderFactory the
 * S3ObjectChannel class and an S3-specific batch requester. The requester answers
 * modification-time lookups by listing a bucket prefix once and keeping only the keys the caller
 * asked for.
 */
package com.ixdaro.cloud.aws.api.source.csv;

import com.ixdaro.cloud.aws.api.s3.entity.S3Entity;
import com.ixdaro.cloud.aws.api.s3.entity.impl.S3EntityPath;
import com.ixdaro.cloud.aws.internal.S3ObjectChannel;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.api.source.csv.ICloudCsvDataProviderFactory;
import com.ixdaro.cloud.common.internal.source.csv.ABatchRequester;
import com.ixdaro.cloud.common.private_.source.csv.impl.CloudCsvDataProviderFactory;

import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;

/**
 * Static factory class to provide a {@link ICloudCsvDataProviderFactory}
 */
public final class AwsCsvDataProviderFactory {

  private AwsCsvDataProviderFactory() {
    //false constructor
  }


  /**
   * Creates a new {@link ICloudCsvDataProviderFactory}
   *
   * @param config configuration for fetching
   */
  @SuppressWarnings("unchecked")
  public static ICloudCsvDataProviderFactory<S3Entity> create(CloudFetchingConfig config) {
    // The shared factory is built as a raw type, which is why the unchecked warning is suppressed;
    // it receives the channel as a class rather than an instance.
    return new CloudCsvDataProviderFactory(S3ObjectChannel.class,
      config,
      new BatchRequester());
  }

  private static class BatchRequester extends ABatchRequester<S3Entity, S3EntityPath> {

    @Override
    protected Map<ICloudEntityPath<S3Entity>, Long> getAllModifiedTimesFrom(
      final S3EntityPath entity,
      final String bucket,
      final String prefix,
      final Map<String, ICloudEntityPath<S3Entity>> keys) {
      // Listing the whole prefix costs one paged request instead of one head request per key.
      // Listed objects absent from keys are dropped, and requested paths that are not listed get
      // no entry, e.g. keys {"d/a.csv"→p} with listing d/a.csv and d/b.csv yields {p→a's
      // lastModified in milliseconds}.
      final ListObjectsV2Request request = ListObjectsV2Request.builder()
        .bucket(bucket)
        .prefix(prefix)
        .build();
      // Use Paginator.
      return entity.getClient().listObjectsV2Paginator(request)
        .contents()
        .stream()
        .filter(result -> keys.containsKey(result.key()))
        .collect(Collectors.toMap(result -> keys.get(result.key()), result -> Date.from(result.lastModified()).getTime()));
    }

  }
}
