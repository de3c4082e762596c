package com.ixdaro.cloud.azure.api.storage.entity.impl;

import com.ixdaro.cloud.azure.api.storage.entity.IAzureCloudDirectory;
import com.ixdaro.cloud.azure.api.storage.entity.IAzureEntity;
import com.ixdaro.cloud.azure.private_.BlobUtil;
import com.ixdaro.cloud.common.api.entity.ICloudDirectory;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.api.entity.impl.ACloudDirectory;
import com.azure.core.http.rest.PagedIterable;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobProperties;
import com.azure.storage.blob.models.BlobType;
import com.azure.storage.blob.models.ListBlobsOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Represents a "folder" in Azure.
 */
public abstract class AAzureCloudDirectory extends ACloudDirectory<IAzureEntity> implements IAzureCloudDirectory {

	/**
	 * The name of the container where the blobs reside.
	 */
	protected final String containerName;

	/**
	 * The container as a client object.
	 */
	protected final BlobContainerClient container;

	/**
	 * Creates a directory representing a container.
	 *
	 * @param client the blob service client
	 * @param container the container name
	 */
	protected AAzureCloudDirectory(final BlobServiceClient client, final String container) {
		this(client, container, "");
	}

	/**
	 * Creates a directory representing a "folder" in a container.
	 *
	 * @param client the blob service client
	 * @param container the container name
	 * @param prefix the name of the folder
	 */
	protected AAzureCloudDirectory(final BlobServiceClient client, final String container, final String prefix) {
		super(prefix);
		this.containerName = container;
		this.container = client.getBlobContainerClient(container);
	}

	/**
	 * Creates a directory representing a "folder" in a container.
	 *
	 * @param containerClient the container client
	 * @param prefix the name of the folder
	 */
	protected AAzureCloudDirectory(final BlobContainerClient containerClient, final String prefix) {
		super(prefix);
		this.containerName = containerClient.getBlobContainerName();
		this.container = containerClient;
	}

	@Override
	public void createIfNotExist() {
		BlobUtil.createContainerIfDoesNotExist(this.container);
	}

	/**
	 * Lists the entities in this directory. If {@code recursive} is false, only entities immediately under the directory
	 * (i.e. the entities having this directory as direct parent) are returned.
	 *
	 * @param recursive whether to include sub-directories
	 * @return the entities in this directory and its sub-directories (recursively) if required
	 */
	@Override
	public List<ICloudEntityPath<IAzureEntity>> listEntities(final boolean recursive) {
		final PagedIterable<BlobItem> blobs;
		if (recursive) {
			blobs = this.container.listBlobs(new ListBlobsOptions().setPrefix(this.prefix), null);
		} else {
			blobs = this.container.listBlobsByHierarchy(this.prefix);
		}

		final List<ICloudEntityPath<IAzureEntity>> result = new ArrayList<>();
		for (final BlobItem blob : blobs) {
			if (recursive || !Boolean.TRUE.equals(blob.isPrefix())) {
				// Add blobs if recursive, or if not, filter prefixes that correspond to sub-directories
				result.add(createPathToBlob(this.container, blob));
			}
		}
		return result;
	}

	/**
	 * Creates an {@link ICloudEntityPath} to an existing blob in a given {@code container}.
	 *
	 * @param container the container client
	 * @param blob the blob, as returned by a listed blobs operation
	 * @return the entity's path
	 */
	protected ICloudEntityPath<IAzureEntity> createPathToBlob(final BlobContainerClient container, final BlobItem blob) {
		return createPathToExistingBlob(container, blob.getName(), blob.getMetadata(), blob.getProperties().getBlobType());
	}

	/**
	 * Creates an {@link ICloudEntityPath} to a blob specified in a given {@code container}, with its name.
	 *
	 * @param container the container client
	 * @param blobName the blob's name
	 * @return the entity's path
	 */
	protected ICloudEntityPath<IAzureEntity> createPathToBlob(final BlobContainerClient container, final String blobName) {
		final BlobClient blob = container.getBlobClient(blobName);
		return BlobUtil.ifBlobExists(
				() -> {
					final BlobProperties blobProperties = blob.getProperties();
					return createPathToExistingBlob(container, blobName, blobProperties.getMetadata(), blobProperties.getBlobType());
				},
				() -> createPathToNewBlob(container, blobName)
		);
	}

	/**
	 * Creates an {@link ICloudEntityPath} to an existing blob.
	 *
	 * @param container the container's client
	 * @param blobName the name of the blob
	 * @param metadata the metadata with optional key-value pairs
	 * @param blobType the type of the blob
	 * @return the entity's path
	 */
	protected abstract ICloudEntityPath<IAzureEntity> createPathToExistingBlob(
			final BlobContainerClient container,
			final String blobName,
			final Map<String, String> metadata,
			final BlobType blobType
	);

	/**
	 * Creates an {@link ICloudEntityPath} to a blob that does not exist yet, or whose existence is not guaranteed.
	 *
	 * @param container the container's client
	 * @param blobName the name of the blob
	 * @return the entity's path
	 */
	protected abstract ICloudEntityPath<IAzureEntity> createPathToNewBlob(
			final BlobContainerClient container,
			final String blobName
	);

	/**
	 * Returns the {@link #container}.
	 *
	 * @return the client of the container where the blobs of this directory reside
	 * @deprecated replaced by {@link #getContainerClient()}
	 */
	@Deprecated(since = "6.1.16", forRemoval = true)
	public BlobContainerClient getContainer() {
		return this.container;
	}

	/**
	 * @return the client for the container where the blobs of this directory reside
	 */
	public BlobContainerClient getContainerClient() {
		return this.container;
	}

	public List<ICloudDirectory<IAzureEntity>> listDirectories() {
		final PagedIterable<BlobItem> blobs = this.container.listBlobsByHierarchy(this.prefix);
		// Filter sub-directories
		return blobs.stream()
				.filter(blob -> Boolean.TRUE.equals(blob.isPrefix()))
				.map(directory -> this.createDirectory(directory.getName()))
				.collect(Collectors.toList());
	}

	/**
	 * @return the Azure cloud directory linked to the specified sub-directory
	 */
	@Override
	public IAzureCloudDirectory getSubDirectory(final String name) {
		return createDirectory(this.getSubDirectoryFullName(name));
	}

	/**
	 * Creates (but does not push) an Azure cloud directory linked to the directory of specified `name`.
	 *
	 * @param fullName the full name of the directory
	 * @return the Azure cloud directory linked to the directory of specified `name`
	 */
	protected abstract IAzureCloudDirectory createDirectory(final String fullName);

	// -----------------
	// Implementation of IAzureCloudDirectory
	// -----------------

	@Override
	public ICloudEntityPath<IAzureEntity> getEntity(String name) {
		return createPathToBlob(this.container, this.getSubEntityFullName(name));
	}

	@Override
	public ICloudEntityPath<IAzureEntity> getAppendBlob(String name) {
		return new AzureAppendBlobPath(this.container, this.getSubEntityFullName(name));
	}

	@Override
	public ICloudEntityPath<IAzureEntity> getBlockBlob(String name) {
		return new AzureBlockBlobPath(this.container, this.getSubEntityFullName(name));
	}

	@Override
	public ICloudEntityPath<IAzureEntity> getPageBlob(String name) {
		return new AzurePageBlobPath(this.container, this.getSubEntityFullName(name));
	}

	// -----------------
	// Object methods
	// -----------------

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + this.containerName.hashCode();
		final var accountName = this.container.getAccountName();
		result = prime * result + Objects.hashCode(accountName);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final AAzureCloudDirectory other = (AAzureCloudDirectory) obj;
		if (!this.containerName.equals(other.containerName)) {
			return false;
		}
		final var thisAccountName = this.container.getAccountName();
		final var otherAccountName = other.container.getAccountName();
		return Objects.equals(thisAccountName, otherAccountName);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [prefix=" + this.prefix + ", containerName=" + this.containerName + "]";
	}
}
