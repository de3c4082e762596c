/*
 * Points at one key in one S3 bucket and performs object operations on it. These cover existence
 * and metadata checks via HeadObject, deletion, ranged views, uploads from a file, bytes or a
 * stream, streamed writes through S3OutputStream, and asynchronous server-side copies. Every
 * metadata query sends a fresh HeadObject request, so nothing is cached between calls. A missing
 * key shows up as null from the private head helper. The public methods turn that into false,
 * null, -1 or an exception, depending on the call.
 */
package com.ixdaro.cloud.aws.api.s3.entity.impl;

import static com.ixdaro.cloud.aws.api.s3.entity.UserDefinedMetadataHeaderUtils.UNENCRYPTED_CONTENT_LENGTH_METADATA_HEADER;

import com.ixdaro.cloud.aws.api.s3.entity.IS3EntityPath;
import com.ixdaro.cloud.aws.api.s3.entity.S3Entity;
import com.ixdaro.cloud.aws.api.s3.entity.S3EntityWithRange;
import com.ixdaro.cloud.aws.private_.BucketUtil;
import com.ixdaro.cloud.aws.private_.S3OutputStream;
import com.ixdaro.cloud.aws.private_.StorageUtil;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.api.entity.impl.AEntityPath;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.encryption.s3.S3EncryptionClient;

/**
 * Path to an object stored into a S3 bucket.
 * <p>
 * It mostly represents a pointer to the object of the cloud and it does not store its content in any way.
 */
@Getter
public final class S3EntityPath extends AEntityPath<S3Entity> implements IS3EntityPath {
	
	private final S3Client client;
	
	/**
	 * The base takes name first and bucket second, and exposes them as this.name and this.bucket
	 * for every request below.
	 */
	public S3EntityPath(final S3Client client, final String bucket, final String name) {
		super(name, bucket);
		this.client = client;
	}
	
	@Override
	public boolean exists() {
		// Costs one HeadObject round trip. Only NoSuchKeyException counts as absent; other S3
		// errors propagate.
		return getHeadObjectIfPossible(this.client, this.bucket, this.name) != null;
	}
	
	@Override
	public void delete() {
		final DeleteObjectRequest request = DeleteObjectRequest.builder()
																.bucket(this.bucket)
																.key(this.name)
																.build();
		this.client.deleteObject(request);
	}
	
	@Override
	protected S3Entity doGetEntity() {
		final HeadObjectResponse headObject = getHeadObjectIfPossible(this.client, this.bucket, this.name);
		if (headObject == null) {
			// An absent key throws NoSuchElementException here, while exists and getLength report
			// it as a value.
			throw new NoSuchElementException("The object does not exist on the remote storage: " + this.name);
		}
		return new S3Entity(this.client, this.bucket, this.name, headObject);
	}
	
	@Override
	public S3EntityWithRange toEntityWithRange(final long start, final long length) {
		// Turns a length into an inclusive end: start 10 and length 5 give end 14, covering bytes
		// 10 to 14. getHeadObject throws for a missing key, so no range view is built for an
		// absent object.
		final long end = start + length - 1;
		return new S3EntityWithRange(this.client, this.bucket, this.name, getHeadObject(client, bucket, name), start, end);
	}

	@Override
	public void upload(final Path path) {
		// Runs before the put in each upload overload so the target bucket is in place.
		BucketUtil.ensureBucketExists(this.client, this.bucket);
		
		final PutObjectRequest request = PutObjectRequest.builder()
															.bucket(bucket)
															.key(this.name)
															.build();
		try {
			this.client.putObject(request, RequestBody.fromFile(path));
		} catch (final S3Exception e) {
			// Only S3Exception is wrapped with the key name; other runtime exceptions pass through
			// as they are.
			throw new IxdaRoRuntimeException("Issue while uploading data to " + this.name, e);
		}
	}

	@Override
	public void upload(final byte[] content) {
		BucketUtil.ensureBucketExists(this.client, this.bucket);

		final PutObjectRequest.Builder builder = PutObjectRequest.builder()
															.bucket(this.bucket)
															.key(this.name);

		// Only an S3EncryptionClient gets the plaintext byte count stored under the
		// unencrypted-content-length metadata key. With any other client, no user metadata is set.
		if (client instanceof S3EncryptionClient) {
			builder.metadata(
				Map.of(UNENCRYPTED_CONTENT_LENGTH_METADATA_HEADER, String.valueOf(content.length))
			);
		}

		final PutObjectRequest request = builder.build();

		try {
			this.client.putObject(request, RequestBody.fromBytes(content));
		} catch (final S3Exception e) {
			throw new IxdaRoRuntimeException("Issue while uploading data to " + this.name, e);
		}
	}
	
	public void upload(final InputStream input, final long contentLength) {
		// A negative length means the length is unknown and is rejected, because
		// RequestBody.fromInputStream needs the exact byte count up front.
		if (contentLength < 0) { // I.e. if it is not known
			throw new UnsupportedOperationException("The content length must be known");
		}

		BucketUtil.ensureBucketExists(this.client, this.bucket);
		
		// Unlike the byte[] overload, this one attaches the length metadata whatever the client
		// type.
		final PutObjectRequest request = PutObjectRequest.builder()
															.bucket(this.bucket)
															.key(this.name)
					.metadata(
							Map.of(UNENCRYPTED_CONTENT_LENGTH_METADATA_HEADER, String.valueOf(contentLength))
					)
															.build();
		try {
			this.client.putObject(request, RequestBody.fromInputStream(input, contentLength));
		} catch (final S3Exception e) {
			throw new IxdaRoRuntimeException("Issue while uploading data to " + this.name, e);
		}
	}
	
	@Override
	public OutputStream getOutputStream() {
		// Writes are delegated to S3OutputStream. Unlike the upload methods, no bucket check is
		// made here.
		return new S3OutputStream(this.client, this.bucket, this.name);
	}
	
	/** @inheritDoc */
	@Override
	public CompletableFuture<ICloudEntityPath<S3Entity>> copyFrom(final S3Entity source) {
		final CompletableFuture<ICloudEntityPath<S3Entity>> s3CopiedObject = new CompletableFuture<>();
		
		// The copy runs as a task on the common ForkJoinPool, so the caller gets the future at
		// once. S3 copies server-side from the source bucket and key to this bucket and key.
		ForkJoinPool.commonPool().submit(() -> {
			final CopyObjectRequest request = CopyObjectRequest.builder()
																.sourceBucket(source.getBucket())
			                                                    .sourceKey(source.getName())
			                                                    .destinationBucket(this.bucket)
			                                                    .destinationKey(this.name)
			                                                    .build();
			try {
				this.client.copyObject(request);
				// The future completes with a new path for the same bucket and key, not with this
				// instance.
				final S3EntityPath copiedObject = new S3EntityPath(this.client, this.bucket, this.name);
				s3CopiedObject.complete(copiedObject);
			} catch (final S3Exception e) {
				// S3Exception is wrapped with the source name. Any other RuntimeException
				// completes the future unchanged, so runtime failures reach the caller through the
				// future.
				s3CopiedObject.completeExceptionally(new IxdaRoRuntimeException(String
																						.format("Cannot perform copy on %s",
																								source.getName()),
																					e));
			} catch (final RuntimeException e) {
				s3CopiedObject.completeExceptionally(e);
			}
		});
		
		return s3CopiedObject;
	}
	
	@Override
	public @Nullable Date getLastModifiedTime() {
		final HeadObjectResponse headObject = getHeadObjectIfPossible(this.client, this.bucket, this.name);
		// Returns null when the key is absent; otherwise the head response's Instant is converted
		// to a Date.
		if (headObject == null) {
			return null;
		}
		return Date.from(headObject.lastModified());
	}

	@Override
	public long getLength() {
		final HeadObjectResponse headObject = getHeadObjectIfPossible(this.client, this.bucket, this.name);
		if (headObject == null) {
			// -1 marks an absent key. Otherwise StorageUtil derives the length from the full head
			// response.
			return -1;
		}
		return StorageUtil.getLength(headObject);
	}
	
	/**
	 * Returns the metadata of the keyName'd object from the bucketName if the object exists.
	 *
	 * @param client the S3 client
	 * @param bucket the bucket from where the remote object must be retrieved
	 * @param key    object's keyName in the bucket
	 *
	 * @return the metadata object, or null if the object does not exist
	 */
	private static @Nullable HeadObjectResponse getHeadObjectIfPossible(
			final S3Client client,
			final String bucket,
			final String key
	) {
		try {
			final HeadObjectRequest request = HeadObjectRequest.builder()
					.bucket(bucket)
					.key(key)
					.build();
			// Only NoSuchKeyException maps to null. Access errors and other S3 failures are thrown
			// to the caller.
			return client.headObject(request);
		} catch (NoSuchKeyException e) {
			return null;
		}
	}

	private static HeadObjectResponse getHeadObject(
			final S3Client client,
			final String bucket,
			final String key
	) {
		// Throwing variant, used by toEntityWithRange, where a missing key is an error rather than
		// a result.
		final var headObject = getHeadObjectIfPossible(client, bucket, key);
		if (headObject == null) {
			throw new IxdaRoRuntimeException("Key " + key + " not found in bucket " + bucket);
		}
		return headObject;
	}
}
