package com.ixdaro.cloud.aws.internal;

import com.ixdaro.cloud.aws.private_.StorageUtil;
import com.ixdaro.cloud.common.api.entity.ICloudEntity;

import java.util.Date;

import lombok.Getter;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;

/**
 * Base class for S3 specific {@link ICloudEntity}.
 */
public abstract class AS3Entity implements ICloudEntity {

  /** S3 client to contact Storage */
  @Getter
  private final S3Client client;

  /** Name of the bucket containing the entity */
  protected final String bucket;

  /** Name of the entity, without the bucket part */
  protected final String key;

  /** Metadata */
  private final HeadObjectResponse metadata;

  /**
   * Constructor
   * @param client          {@link #client}
   * @param bucket          {@link #bucket}
   * @param key             {@link #key}
   * @param metadata        {@link #metadata}
   */
  protected AS3Entity(S3Client client, String bucket, String key, HeadObjectResponse metadata) {
    this.client = client;
    this.bucket = bucket;
    this.key = key;
    this.metadata = metadata;
  }

  @Override
  public String getName() {
    return this.key;
  }

  /** @return the {@link #bucket} name */
  public String getBucket() {
    return this.bucket;
  }

  @Override
  public long getLength(){
    return StorageUtil.getLength(metadata);
  }

  public long getLengthOnStorage() {
    return this.metadata.contentLength();
  }

  @Override
  public Date getLastModified() {
    return Date.from(this.metadata.lastModified());
  }

  @Override
  public void delete() {
    final DeleteObjectRequest deleteObjectRequest =
      DeleteObjectRequest.builder().bucket(this.bucket).key(this.key).build();

    this.client.deleteObject(deleteObjectRequest);
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName()
      +" [name="+ this.getName()
      +", bucket="+ this.getBucket()
      +"]";
  }
}
