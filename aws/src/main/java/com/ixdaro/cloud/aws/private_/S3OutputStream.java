package com.ixdaro.cloud.aws.private_;

import java.io.ByteArrayOutputStream;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;

/**
 * Writes an object of S3: the bytes written are put into the object when the stream is closed.
 */
public class S3OutputStream extends ByteArrayOutputStream {

  private final S3Client client;
  private final String bucket;
  private final String key;
  private boolean closed;

  /**
   * @param client the client that writes the object
   * @param bucket the bucket of the object
   * @param key the key of the object
   */
  public S3OutputStream(final S3Client client, final String bucket, final String key) {
    this.client = client;
    this.bucket = bucket;
    this.key = key;
  }

  @Override
  public synchronized void close() {
    if (!closed) {
      closed = true;
      this.client.putObject(
          PutObjectRequest.builder().bucket(this.bucket).key(this.key).build(),
          RequestBody.fromBytes(toByteArray()));
    }
  }
}
