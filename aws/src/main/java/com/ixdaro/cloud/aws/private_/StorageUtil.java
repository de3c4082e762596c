package com.ixdaro.cloud.aws.private_;

import com.ixdaro.cloud.aws.api.s3.entity.UserDefinedMetadataHeaderUtils;

import software.amazon.awssdk.services.s3.model.HeadObjectResponse;

/**
 * Util class to work on Storage
 */
public class StorageUtil {

  private StorageUtil() {
    //false constructor
  }

  /**
   * Compute the actual size of a document before encryption occurred.
   *
   * @param metadata that could contain *unencrypted-content-length*
   * @return the unencrypted-content-length of the entity,
   *         or contentLength of the entity if *unencrypted-content-length* does not exist
   */
  public static long getLength(final HeadObjectResponse metadata) {
    final String length = UserDefinedMetadataHeaderUtils.readMetadata(metadata.metadata(), "unencrypted-content-length");

    return length != null && !length.isEmpty()
      ? Long.parseLong(length)
      : metadata.contentLength();
  }
}
