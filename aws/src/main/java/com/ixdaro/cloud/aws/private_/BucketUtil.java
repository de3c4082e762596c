package com.ixdaro.cloud.aws.private_;

import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.BucketAlreadyOwnedByYouException;
import software.amazon.awssdk.services.s3.model.CommonPrefix;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.paginators.ListObjectsV2Iterable;

/**
 * Util class to work on buckets
 */
public class BucketUtil {

  /** Logger */
  private static final Logger LOGGER =
    LoggerSwitcher.select(SourceLoggerConstants.AWS_LOGGER, LoggerFactory.getLogger(BucketUtil.class));

  /** Common separator for entities */
  private static final String DELIMITER = "/";

  private BucketUtil() {
    //false constructor
  }

  /**
   * Creates a new bucket
   *
   * @param client the client to connect to AWS
   * @param bucket name of the bucket to create
   * @throws IxdaRoRuntimeException if the bucket could not be created
   */
  public static void createBucket(S3Client client, String bucket) {
    final CreateBucketRequest createBucketRequest = CreateBucketRequest.builder()
      .bucket(bucket)
      .build();
    try {
      client.createBucket(createBucketRequest);
    } catch (BucketAlreadyOwnedByYouException be) {
      // The bucket is already there: just report it and continue.
      LOGGER.atInfo().log(() -> "Bucket " + bucket + " already exists");
    } catch (final S3Exception e) {
      throw new IxdaRoRuntimeException("Failed to create bucket " + bucket, e);
    }
  }

  /**
   * Ensures that a bucket exists.
   *
   * @param client the client to connect to AWS
   * @param bucket name of the bucket to check
   * @throws IxdaRoRuntimeException if the bucket does not exist
   */
  public static void ensureBucketExists(final S3Client client, final String bucket) {
    final HeadBucketRequest headBucketRequest = HeadBucketRequest.builder().bucket(bucket).build();

    try {
      client.headBucket(headBucketRequest);
    } catch (NoSuchBucketException e) {
      throw new IxdaRoRuntimeException(e);
    }
  }

  /**
   * List the entities of a bucket
   *
   * @param client the client to connect to AWS
   * @param bucket name of the bucket on AWS S3
   * @param prefix folder used as a prefix when listing AWS objects
   * @param isRecursive whether to recursively list sub-folders
   * @return list of entity keys
   */
  public static List<String> listEntities(S3Client client, String bucket, String prefix, final boolean isRecursive) {
    final ListObjectsV2Request.Builder builder = ListObjectsV2Request.builder()
      .bucket(bucket)
      .prefix(prefix);
    if (!isRecursive) {
      // Use the delimiter option to prevent browsing sub-directories.
      builder.delimiter(DELIMITER);
    }
    final ListObjectsV2Request request = builder.build();
    final ListObjectsV2Iterable response = client.listObjectsV2Paginator(request);
    return response.contents().stream().map(S3Object::key).toList();
  }

  /**
   * List the directories in a bucket
   *
   * @param client the client to connect to AWS
   * @param bucket name of the bucket on AWS S3
   * @param prefix folder used as a prefix when listing AWS objects
   * @return list of directory prefixes
   */
  public static List<String> listDirectories(final S3Client client, final String bucket, final String prefix) {
    // Use the delimiter option to prevent browsing sub-directories.
    final ListObjectsV2Request request = ListObjectsV2Request.builder()
      .bucket(bucket)
      .prefix(prefix)
      .delimiter(DELIMITER)
      .build();
    final ListObjectsV2Iterable response = client.listObjectsV2Paginator(request);
    return response.commonPrefixes().stream().map(CommonPrefix::prefix).toList();
  }

}
