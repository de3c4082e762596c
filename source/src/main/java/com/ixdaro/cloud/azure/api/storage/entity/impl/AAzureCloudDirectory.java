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
 * Directory in Azure Storage.
 *
 */
public abstract class AAzureCloudDirectory extends ACloudDirectory<IAzureEntity>
    implements IAzureCloudDirectory {

  /** The name of the container of the directory. */
  protected final String containerName;

  /** The container of the directory. */
  protected final BlobContainerClient container;

  /**
   * Constructor.
   *
   * @param client the client connected to the account
   * @param container the name of the container owning the directory
   */
  protected AAzureCloudDirectory(final BlobServiceClient client, final String container) {
    // An empty prefix makes the directory the root of the container.
    this(client, container, "");
  }

  /**
   * Constructor.
   *
   * @param client the client connected to the account
   * @param container the name of the container owning the directory
   * @param prefix the path to the directory within the bucket
   */
  protected AAzureCloudDirectory(
      final BlobServiceClient client, final String container, final String prefix) {
    super(prefix);
    this.containerName = container;
    // Only a client is obtained; nothing is checked on storage here.
    this.container = client.getBlobContainerClient(container);
  }

  /**
   * Constructor.
   *
   * @param container the wrapped container client
   * @param prefix the path to the directory within the bucket
   */
  protected AAzureCloudDirectory(final BlobContainerClient container, final String prefix) {
    super(prefix);
    // The container name is read from the client so it always matches the wrapped container.
    this.containerName = container.getBlobContainerName();
    this.container = container;
  }

  /** {@inheritDoc} */
  @Override
  public void createIfNotExist() {
    // Directories are only name prefixes, so creating one only ensures the container exists.
    BlobUtil.createContainerIfDoesNotExist(this.container);
  }

  /** {@inheritDoc} */
  @Override
  public List<ICloudEntityPath<IAzureEntity>> listEntities(final boolean recursive) {
    final PagedIterable<BlobItem> blobs;
    if (recursive) {
      // A flat listing with the prefix returns blobs at every depth below it, with no timeout.
      blobs = this.container.listBlobs(new ListBlobsOptions().setPrefix(this.prefix), null);
    } else {
      // A hierarchy listing returns the direct blobs plus one prefix item per sub-directory, split
      // on "/".
      blobs = this.container.listBlobsByHierarchy(this.prefix);
    }
    final List<ICloudEntityPath<IAzureEntity>> result = new ArrayList<>();
    for (final BlobItem blob : blobs) {
      // Skip prefixes if you do not want the list recursive.
      if (!recursive && Boolean.TRUE.equals(blob.isPrefix())) {
        continue;
      }
      // Built from the listing item, so no extra request per blob is needed.
      result.add(createPathToBlob(this.container, blob));
    }
    return result;
  }

  /**
   * Creates an Azure cloud path from an existing blob item. This is a faster way to create a path
   * than by just its name of the blob, because the path already has the name of its Azure blob.
   *
   * @param container The client to the container of the said blob
   * @param blob The existing blob item
   * @return The created path
   */
  protected ICloudEntityPath<IAzureEntity> createPathToBlob(
      final BlobContainerClient container, final BlobItem blob) {
    // The blob type comes from the listing, so the typed path can be chosen without another
    // request.
    return createPathToExistingBlob(
        container,
        blob.getName(),
        blob.getMetadata(),
        blob.getProperties().getBlobType());
  }

  /**
   * Builds the adequate path from its name, depending on whether the blob already exists.
   *
   * @param container The client to the container
   * @param blobName The name of the blob
   * @return The built path
   */
  protected ICloudEntityPath<IAzureEntity> createPathToBlob(
      final BlobContainerClient container, final String blobName) {
    final BlobClient blob = container.getBlobClient(blobName);
    // Costs one properties request. A missing blob gets a new-blob path whose type the subclass
    // decides.
    return BlobUtil.ifBlobExists(
        () -> {
          final BlobProperties blobProperties = blob.getProperties();
          return createPathToExistingBlob(
              container, blobName, blobProperties.getMetadata(), blobProperties.getBlobType());
        },
        () -> createPathToNewBlob(container, blobName));
  }

  /**
   * Creates the path to an existing blob.
   *
   * @param container the client to the container of the blob
   * @param blobName the name of the blob
   * @param blobMetadata metadata associated with the blob
   * @param blobType the type of the blob. May be null if the built path is not expected to do
   *     anything with the underlying blob
   * @return the built path
   */
  protected abstract ICloudEntityPath<IAzureEntity> createPathToExistingBlob(
      final BlobContainerClient container,
      final String blobName,
      final Map<String, String> blobMetadata,
      final BlobType blobType);

  /**
   * Creates the path to a new blob (i.e. a path to a blob that does not exist (and does not have
   * any type yet)).
   *
   * @param container the client to the container to create the blob in
   * @param blobName the name of the blob to create
   * @return the built path
   */
  protected abstract ICloudEntityPath<IAzureEntity> createPathToNewBlob(
      final BlobContainerClient container, final String blobName);

  /**
   * Gives the raw container client to this directory.
   *
   * @return the container
   */
  @Deprecated(since = "6.1.16", forRemoval = true)
  public BlobContainerClient getContainer() {
    // Returns the same client as getContainerClient.
    return this.container;
  }

  /**
   * Gives the raw container client to this directory.
   *
   * @return the container
   */
  public BlobContainerClient getContainerClient() {
    return this.container;
  }

  /** {@inheritDoc} */
  @Override
  public List<ICloudDirectory<IAzureEntity>> listDirectories() {
    // Prefix items of the hierarchy listing are the sub-directories. Their names are already full
    // names relative to the container and are passed as such to createDirectory.
    final PagedIterable<BlobItem> blobs = this.container.listBlobsByHierarchy(this.prefix);
    return blobs
        .stream()
        .filter(blob -> Boolean.TRUE.equals(blob.isPrefix()))
        .map(directory -> createDirectory(directory.getName()))
        .collect(Collectors.toList());
  }

  /** {@inheritDoc} */
  @Override
  public IAzureCloudDirectory getSubDirectory(final String name) {
    // The relative name is turned into the full name that createDirectory expects.
    return createDirectory(getSubDirectoryFullName(name));
  }

  /**
   * Builds a sub-directory.
   *
   * @param name the full name of the directory, i.e. the one relative to the bucket in which this
   *     is located
   * @return the built directory
   */
  protected abstract IAzureCloudDirectory createDirectory(final String name);

  /**
   * Builds the adequate path from its name, depending on whether the blob already exists.
   *
   * <p>By default works as long as the {@link ICloudEntityPath} returns a generic {@link
   * IAzureEntity}.
   */
  @Override
  public ICloudEntityPath<IAzureEntity> getEntity(final String name) {
    // The path type depends on whether the blob exists at call time.
    return createPathToBlob(this.container, getSubEntityFullName(name));
  }

  /**
   * Builds an append blob path from its name.
   *
   * @param name The name of the blob
   * @return The built path
   */
  @Override
  public ICloudEntityPath<IAzureEntity> getAppendBlob(final String name) {
    // The typed paths below send no request, and the blob need not exist yet.
    return new AzureAppendBlobPath(this.container, getSubEntityFullName(name));
  }

  /**
   * Builds a block blob path from its name.
   *
   * @param name The name of the blob
   * @return The built path
   */
  @Override
  public ICloudEntityPath<IAzureEntity> getBlockBlob(final String name) {
    return new AzureBlockBlobPath(this.container, getSubEntityFullName(name));
  }

  /**
   * Builds a page blob path from its name.
   *
   * @param name The name of the blob
   * @return The built path
   */
  @Override
  public ICloudEntityPath<IAzureEntity> getPageBlob(final String name) {
    return new AzurePageBlobPath(this.container, getSubEntityFullName(name));
  }

  @Override
  public int hashCode() {
    // Combines the same three parts that equals compares: the base fields, the container name and
    // the account name.
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + this.containerName.hashCode();
    final String accountName = this.container.getAccountName();
    // The account name may be null, hence Objects.hashCode.
    return prime * result + Objects.hashCode(accountName);
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!super.equals(obj)) {
      return false;
    }
    // Exact class match, so two different subclasses with the same prefix and container are never
    // equal.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final AAzureCloudDirectory other = (AAzureCloudDirectory) obj;

    if (!this.containerName.equals(other.containerName)) {
      return false;
    }

    final String thisAccountName = this.container.getAccountName();
    final String otherAccountName = other.container.getAccountName();
    // The account name may be null on either side, hence Objects.equals.
    return Objects.equals(thisAccountName, otherAccountName);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName()
        + " [prefix="
        + this.prefix
        + ", containerName="
        + this.containerName
        + "]";
  }
}
