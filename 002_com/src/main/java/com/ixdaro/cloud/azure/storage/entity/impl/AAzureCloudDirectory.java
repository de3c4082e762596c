/*
 * Base for virtual directories in one blob container, where a directory is a name prefix. Listing
 * queries the container with that prefix, flat when recursive and by hierarchy otherwise, and
 * turns each item into a path through factories that concrete classes supply. getEntity builds the
 * full name from the prefix and reads the blob's properties to choose the path class, while the
 * typed getters skip that request. Equality and hashing combine the superclass state, the
 * container name and the account name.
 */
package com.ixdaro.cloud.azure.storage.entity.impl;

import com.ixdaro.cloud.azure.storage.entity.IAzureCloudDirectory;
import com.ixdaro.cloud.azure.storage.entity.IAzureEntityPath;
import com.ixdaro.cloud.azure.storage.impl.BlobUtil;
import com.ixdaro.cloud.entity.ICloudDirectory;
import com.ixdaro.cloud.entity.ICloudEntityPath;
import com.ixdaro.cloud.entity.impl.ACloudDirectory;
import com.azure.core.http.rest.PagedIterable;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobType;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.azure.storage.blob.specialized.AppendBlobClient;
import com.azure.storage.blob.specialized.BlobClientBase;
import com.azure.storage.blob.specialized.BlockBlobClient;
import com.azure.storage.blob.specialized.PageBlobClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public abstract class AAzureCloudDirectory extends ACloudDirectory<BlobClientBase> implements IAzureCloudDirectory {
    protected final String containerName;
    protected final BlobContainerClient container;

    /**
     * An empty prefix makes the directory the root of the container.
     */
    protected AAzureCloudDirectory(BlobServiceClient client, String container) {
        this(client, container, "");
    }

    protected AAzureCloudDirectory(BlobServiceClient client, String container, String prefix) {
        super(prefix);
        this.containerName = container;
        this.container = client.getBlobContainerClient(container);
    }

    protected AAzureCloudDirectory(BlobContainerClient container, String prefix) {
        super(prefix);
        this.containerName = container.getBlobContainerName();
        this.container = container;
    }

    @Override
    public void createIfNotExist() {
        BlobUtil.createContainerIfDoesNotExist(container);
    }

    @Override
    public List<ICloudEntityPath<BlobClientBase>> listEntities(final boolean recursive) {
        final PagedIterable<BlobItem> blobs;
        // A flat listing returns every blob under the prefix at any depth; a hierarchy listing
        // returns only the next level, including virtual directory entries.
        if (recursive) {
            blobs = container.listBlobs(new ListBlobsOptions().setPrefix(prefix), null);
        } else {
            blobs = container.listBlobsByHierarchy(prefix);
        }

        final List<ICloudEntityPath<BlobClientBase>> result = new ArrayList<>();
        for (final BlobItem blob : blobs) {
            // Skips the virtual directory entries of a hierarchy listing so that only blobs are
            // returned.
            if (!recursive && Boolean.TRUE.equals(blob.isPrefix())) {
                continue;
            }
            // Uses the type and metadata already carried by the listing, so no further request is
            // made per blob.
            result.add(createPathToBlob(container, blob));
        }
        return result;
    }

    protected ICloudEntityPath<BlobClientBase> createPathToBlob(final BlobContainerClient container, final BlobItem blob) {
        return createPathToExistingBlob(container, blob.getName(), blob.getMetadata(), blob.getProperties().getBlobType());
    }

    /**
     * The first supplier reads the blob's properties to choose the path class from the stored
     * type; the second builds a path for a new blob.
     */
    protected IAzureEntityPath<BlobClientBase> createPathToBlob(final BlobContainerClient container, final String blobName) {
        final var blob = container.getBlobClient(blobName);
        return BlobUtil.ifBlobExists(() -> {
            final var blobProperties = blob.getProperties();
            return createPathToExistingBlob(container, blobName, blobProperties.getMetadata(), blobProperties.getBlobType());
        }, () -> createPathToNewBlob(container, blobName));
    }

    protected abstract IAzureEntityPath<BlobClientBase> createPathToExistingBlob(BlobContainerClient container, String blobName, Map<String, String> blobMetadata, BlobType blobType);

    protected abstract IAzureEntityPath<BlobClientBase> createPathToNewBlob(BlobContainerClient container, String blobName);

    @Override
    public List<ICloudDirectory<BlobClientBase>> listDirectories() {
        final PagedIterable<BlobItem> blobs = container.listBlobsByHierarchy(prefix);
        // Keeps only the prefix entries; their names are full prefixes within the container and go
        // to createDirectory unchanged.
        return blobs.stream()
                .filter(blob -> Boolean.TRUE.equals(blob.isPrefix()))
                .map(directory -> createDirectory(directory.getName()))
                .collect(Collectors.toList());
    }

    @Override
    public IAzureCloudDirectory getSubDirectory(final String name) {
        return createDirectory(getSubDirectoryFullName(name));
    }

    protected abstract IAzureCloudDirectory createDirectory(String path);

    @Override
    public IAzureEntityPath<BlobClientBase> getEntity(final String name) {
        return createPathToBlob(container, getSubEntityFullName(name));
    }

    /**
     * The typed getters send no request and do not check that an existing blob has the requested
     * type.
     */
    @Override
    public IAzureEntityPath<AppendBlobClient> getAppendBlob(final String name) {
        return rawCastToTypedPath(new AzureAppendBlobPath(container, getSubEntityFullName(name)));
    }

    @Override
    public IAzureEntityPath<BlockBlobClient> getBlockBlob(final String name) {
        return rawCastToTypedPath(new AzureBlockBlobPath(container, getSubEntityFullName(name)));
    }

    @Override
    public IAzureEntityPath<PageBlobClient> getPageBlob(final String name) {
        return rawCastToTypedPath(new AzurePageBlobPath(container, getSubEntityFullName(name)));
    }

    /**
     * The cast is unchecked and not verified at run time; the append and block path classes return
     * their specific client from getUnderlying, which callers rely on.
     */
    @SuppressWarnings("unchecked")
    protected <T extends BlobClientBase> IAzureEntityPath<T> rawCastToTypedPath(final IAzureEntityPath<BlobClientBase> path) {
        return (IAzureEntityPath<T>) path;
    }

    public BlobContainerClient getContainer() {
        return container;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // With a superclass hash s, a container-name hash c and an account hash a, the result is
        // 31*(31*s + c) + a; a null account name adds 0.
        result = prime * result + containerName.hashCode();
        final String accountName = container.getAccountName();
        result = prime * result + Objects.hashCode(accountName);
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // The superclass comparison comes first, and the exact class check then keeps directories
        // of different subclasses unequal.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AAzureCloudDirectory other = (AAzureCloudDirectory) obj;
        if (!containerName.equals(other.containerName)) {
            return false;
        }
        final String thisAccountName = container.getAccountName();
        final String otherAccountName = other.container.getAccountName();
        return Objects.equals(thisAccountName, otherAccountName);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [prefix=" + prefix + ", containerName=" + containerName + "]";
    }
}
