/*
 * A directory view over one S3 bucket and one key prefix. Listing and lookup calls build
 * S3EntityPath and S3CloudDirectory objects that reuse this client and bucket. Child names are
 * resolved against the prefix by the ACloudDirectory base. Bucket-level work, such as creation and
 * listing keys or sub-prefixes, is delegated to BucketUtil.
 */
package com.ixdaro.cloud.aws.api.s3.entity.impl;

import com.ixdaro.cloud.aws.api.s3.entity.IS3CloudDirectory;
import com.ixdaro.cloud.aws.api.s3.entity.IS3EntityPath;
import com.ixdaro.cloud.aws.api.s3.entity.S3Entity;
import com.ixdaro.cloud.aws.private_.BucketUtil;
import com.ixdaro.cloud.common.api.entity.ICloudDirectory;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.api.entity.impl.ACloudDirectory;

import java.util.List;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.s3.S3Client;

public final class S3CloudDirectory extends ACloudDirectory<S3Entity> implements IS3CloudDirectory {

	private final S3Client client;
	private final String bucket;

	public S3CloudDirectory(final S3Client client, final String bucket, final String prefix) {
		super(prefix);
		this.client = client;
		this.bucket = bucket;
	}

	@Override
	public String getBucket() {
		return this.bucket;
	}

	@Override
	public void createIfNotExist() {
		// Acts on the whole bucket, not on the prefix: nothing is written for the directory
		// itself.
		BucketUtil.createBucket(this.client, this.bucket);
	}

	@Override
	public List<ICloudEntityPath<S3Entity>> listEntities(final boolean recursive) {
		// The recursive flag is passed straight to BucketUtil. Each key it returns is wrapped as
		// an S3EntityPath on this same bucket, in the order BucketUtil gives.
		final List<String> entities = BucketUtil.listEntities(this.client, this.bucket, this.prefix, recursive);
		return entities.stream().map(entity -> new S3EntityPath(this.client, this.bucket, entity))
				.collect(Collectors.toList());
	}

	@Override
	public List<ICloudDirectory<S3Entity>> listDirectories() {
		final List<String> dirs = BucketUtil.listDirectories(this.client, this.bucket, this.prefix);
		return dirs.stream().map(dir -> new S3CloudDirectory(this.client, this.bucket, dir))
				.collect(Collectors.toList());
	}

	@Override
	public IS3CloudDirectory getSubDirectory(final String name) {
		// The base resolves name against this prefix. The child keeps the same client and bucket.
		return new S3CloudDirectory(this.client, this.bucket, this.getSubDirectoryFullName(name));
	}

	@Override
	public IS3EntityPath getEntity(final String name) {
		return new S3EntityPath(this.client, this.bucket, this.getSubEntityFullName(name));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Mixes the bucket into the base hash, so equal base state in different buckets usually
		// hashes differently.
		result = prime * result + this.bucket.hashCode();
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Runs before the class check, so the getClass call below relies on super.equals having
		// returned false for a null argument.
		if (!super.equals(obj)) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final S3CloudDirectory other = (S3CloudDirectory) obj;
		return this.bucket.equals(other.bucket);
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append(this.getClass().getSimpleName());
		b.append(" [prefix=");
		b.append(this.prefix);
		b.append(", bucket=");
		b.append(this.bucket);
		b.append("]");
		return b.toString();
	}
}
