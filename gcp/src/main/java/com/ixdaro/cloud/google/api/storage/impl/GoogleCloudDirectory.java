/*
 * Treats a name prefix inside a Cloud Storage bucket as a directory and lists or navigates it.
 * Both listing methods page through the bucket listing filtered by the prefix; in currentDirectory
 * mode the service folds deeper names into directory placeholders, which become child directories
 * or are skipped as entities. Children reuse the same client and bucket and get their full names
 * from the parent's naming helpers.
 */
package com.ixdaro.cloud.google.api.storage.impl;

import com.ixdaro.cloud.common.api.entity.ICloudDirectory;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.api.entity.impl.ACloudDirectory;
import com.ixdaro.cloud.google.api.storage.GoogleEntity;
import com.google.api.gax.paging.Page;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageClass;

import java.util.ArrayList;
import java.util.List;

/** Google cloud abstract directory. */
public final class GoogleCloudDirectory extends ACloudDirectory<GoogleEntity> {

  private final Storage client;
  private final String bucket;

  /**
   * Create a new Google cloud directory on the given bucket.
   *
   * @param client google storage client
   * @param bucket name of the bucket
   */
  public GoogleCloudDirectory(Storage client, String bucket) {
    // An empty prefix places the directory at the root of the bucket.
    this(client, bucket, "");
  }

  /**
   * Create a new Google cloud directory on the given bucket.
   *
   * @param client google storage client
   * @param bucket name of the bucket
   * @param prefix directory prefix
   */
  public GoogleCloudDirectory(Storage client, String bucket, String prefix) {
    super(prefix);
    this.client = client;
    this.bucket = bucket;
  }

  @Override
  public void createIfNotExist() {
    // Creates the bucket only when the lookup returns null, with a fixed storage class and
    // location; GoogleEntityPath instead creates missing buckets with default settings.
    if (client.get(this.bucket) == null) {
      client.create(
          BucketInfo.newBuilder(this.bucket)
              .setStorageClass(StorageClass.REGIONAL)
              .setLocation("europe-west1")
              .build());
    }
  }

  @Override
  public List<ICloudEntityPath<GoogleEntity>> listEntities(boolean recursive) {
    // A recursive listing filters by prefix alone, so objects at any depth come back; otherwise
    // names past the next "/" are grouped into placeholders. For prefix "a/", object "a/x.csv" is
    // returned either way, "a/b/y.csv" only when recursive.
    Page<Blob> blobs =
        recursive
            ? this.client.list(this.bucket, Storage.BlobListOption.prefix(this.prefix))
            : this.client.list(
                this.bucket,
                Storage.BlobListOption.currentDirectory(),
                Storage.BlobListOption.prefix(this.prefix));

    List<ICloudEntityPath<GoogleEntity>> result = new ArrayList<>();

    for (Blob blob : blobs.iterateAll()) {
      // Skipping placeholders keeps only real objects as entity paths.
      if (!blob.isDirectory()) {
        result.add(new GoogleEntityPath(this.client, this.bucket, blob.getName()));
      }
    }

    return result;
  }

  @Override
  public List<ICloudDirectory<GoogleEntity>> listDirectories() {
    Page<Blob> blobs =
        this.client.list(
            this.bucket,
            Storage.BlobListOption.prefix(this.prefix),
            Storage.BlobListOption.currentDirectory());

    List<ICloudDirectory<GoogleEntity>> result = new ArrayList<>();

    for (Blob blob : blobs.iterateAll()) {
      if (blob.isDirectory()) {
        // A placeholder name is the full prefix with its trailing slash, such as "a/b/", and
        // serves as the child's prefix.
        result.add(new GoogleCloudDirectory(this.client, this.bucket, blob.getName()));
      }
    }

    return result;
  }

  @Override
  public ICloudDirectory<GoogleEntity> getSubDirectory(String name) {
    return new GoogleCloudDirectory(this.client, this.bucket, this.getSubDirectoryFullName(name));
  }

  @Override
  public ICloudEntityPath<GoogleEntity> getEntity(String name) {
    return new GoogleEntityPath(this.client, this.bucket, this.getSubEntityFullName(name));
  }
}
