/*
 * An S3 object handle whose input stream reads only a byte range of the object, using a ranged
 * GetObject request. Client, bucket, key and head metadata are kept by the AS3Entity base.
 */
package com.ixdaro.cloud.aws.api.s3.entity;

import com.ixdaro.cloud.aws.internal.AS3Entity;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;

public final class S3EntityWithRange extends AS3Entity {
    private final long startByteOfRange;
    /**
     * Inclusive index of the last byte to read. S3EntityPath.toEntityWithRange computes it as
     * start + length - 1.
     */
    private final long endByteOfRange;

    public S3EntityWithRange(
            final S3Client client,
            final String bucket,
            final String key,
            final HeadObjectResponse metadata,
            final long startByteOfRange,
            final long endByteOfRange
    ) {
        super(client, bucket, key, metadata);
        this.startByteOfRange = startByteOfRange;
        this.endByteOfRange = endByteOfRange;
    }

    @Override
    public ResponseInputStream<GetObjectResponse> getInputStream() {
        // The HTTP Range header is inclusive at both ends, so start 0 and end 99 fetch 100 bytes.
        // A new request, and so a new stream, is made on each call.
        final var request = GetObjectRequest.builder()
            .bucket(bucket)
            .key(key)
            .range("bytes=" + startByteOfRange + "-" + endByteOfRange)
            .build();
        return this.getClient().getObject(request);
    }
}
