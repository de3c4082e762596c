package com.ixdaro.cloud.aws.api.s3.entity;

import com.ixdaro.cloud.aws.internal.AS3Entity;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;

/**
 * An object of S3, as it was when its metadata was fetched.
 */
public final class S3Entity extends AS3Entity {

    /**
     * @param client the client that reads the object
     * @param bucket the bucket of the object
     * @param key the key of the object
     * @param metadata the metadata of the object
     */
    public S3Entity(final S3Client client, final String bucket, final String key, final HeadObjectResponse metadata) {
        super(client, bucket, key, metadata);
    }

    @Override
    public ResponseInputStream<GetObjectResponse> getInputStream() {
        return this.getClient().getObject(GetObjectRequest.builder().bucket(bucket).key(key).build());
    }
}
