/*
 * Presents a Cloud Storage bucket, narrowed by a name prefix, as a directory. Listings call the
 * storage client with that prefix and wrap each result in one of two ways: objects become
 * GoogleEntityPath instances, and common prefixes become child GoogleCloudDirectory instances.
 * Every directory and path built here shares the same client and bucket, so a whole tree can be
 * walked from one root built with the empty prefix.
 */
package com.ixdaro.cloud.google.storage.entity.impl;

import com.ixdaro.cloud.entity.ICloudDirectory;
import com.ixdaro.cloud.entity.ICloudEntityPath;
import com.ixdaro.cloud.entity.impl.ACloudDirectory;
import com.google.api.gax.paging.Page;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageClass;

import java.util.ArrayList;
import java.util.List;

public class GoogleCloudDirectory extends ACloudDirectory<Blob> {

    protected final Storage client;
    protected final String bucket;

    public GoogleCloudDirectory(final Storage client, final String bucket) {
        this(client, bucket, "");
    }

    public GoogleCloudDirectory(final Storage client, final String bucket, final String prefix) {
        super(prefix);
        this.client = client;
        this.bucket = bucket;
    }

    /**
     * Creates the bucket only when the client finds none. The new bucket is REGIONAL in
     * europe-west1, unlike the default bucket that GoogleEntityPath creates before writing.
     */
    @Override
    public void createIfNotExist() {
        if (null == client.get(this.bucket)) {
            client.create(BucketInfo.newBuilder(this.bucket)
                    .setStorageClass(StorageClass.REGIONAL)
                    .setLocation("europe-west1")
                    .build());
        }
    }

    @Override
    public List<ICloudEntityPath<Blob>> listEntities(final boolean recursive) {
        // A recursive listing matches every object whose name starts with the prefix. A
        // non-recursive listing adds currentDirectory, so deeper names come back as directory
        // placeholders, which the isDirectory check drops.
        final Page<Blob> blobs;
        if (recursive) {
            blobs = client.list(this.bucket, Storage.BlobListOption.prefix(this.prefix));
        } else {
            blobs = client.list(this.bucket,
                    Storage.BlobListOption.currentDirectory(),
                    Storage.BlobListOption.prefix(this.prefix));
        }
        final List<ICloudEntityPath<Blob>> result = new ArrayList<>();
        for (final Blob blob : blobs.iterateAll()) {
            if (!blob.isDirectory()) {
                result.add(new GoogleEntityPath(this.client, this.bucket, blob.getName()));
            }
        }
        return result;
    }

    /**
     * Keeps only the placeholders that currentDirectory makes for common prefixes. Each
     * placeholder's name, such as "a/b/" under prefix "a/", becomes the child's prefix.
     */
    @Override
    public List<ICloudDirectory<Blob>> listDirectories() {
        final Page<Blob> blobs = client.list(this.bucket,
                Storage.BlobListOption.prefix(prefix),
                Storage.BlobListOption.currentDirectory());
        final List<ICloudDirectory<Blob>> result = new ArrayList<>();
        for (final Blob blob : blobs.iterateAll()) {
            if (blob.isDirectory()) {
                result.add(new GoogleCloudDirectory(this.client, this.bucket, blob.getName()));
            }
        }
        return result;
    }

    @Override
    public ICloudDirectory<Blob> getSubDirectory(final String name) {
        return new GoogleCloudDirectory(this.client, this.bucket, getSubDirectoryFullName(name));
    }

    @Override
    public ICloudEntityPath<Blob> getEntity(final String name) {
        return new GoogleEntityPath(this.client, this.bucket, getSubEntityFullName(name));
    }
}
