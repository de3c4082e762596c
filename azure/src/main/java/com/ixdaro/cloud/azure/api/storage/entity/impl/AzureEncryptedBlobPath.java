package com.ixdaro.cloud.azure.api.storage.entity.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.azure.core.cryptography.AsyncKeyEncryptionKey;
import com.azure.core.cryptography.AsyncKeyEncryptionKeyResolver;
import com.azure.core.util.Context;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.options.BlobParallelUploadOptions;
import com.azure.storage.blob.options.BlobUploadFromFileOptions;
import com.azure.storage.blob.specialized.cryptography.EncryptedBlobClient;
import com.azure.storage.blob.specialized.cryptography.EncryptedBlobClientBuilder;
import com.azure.storage.blob.specialized.cryptography.EncryptionVersion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

/**
 * Encrypted version of the {@link AzureBlobPath}.
 */
public final class AzureEncryptedBlobPath extends AAzureBlobPath {

  /** The underlying {@link EncryptedBlobClient} used to interact with the blob. */
  private final EncryptedBlobClient underlyingBlobClient;

  /**
   * Base constructor. Instances are created through
   * {@link #create(BlobContainerClient, String, EncryptionParameters)}.
   */
  private AzureEncryptedBlobPath(
      BlobContainerClient containerClient,
      String name,
      EncryptionParameters encryptionParameters) {
    super(containerClient, name);
    this.underlyingBlobClient =
        new EncryptedBlobClientBuilder(encryptionParameters.encryptionVersion())
            .blobClient(containerClient.getBlobClient(name))
            .key(encryptionParameters.key(), encryptionParameters.keyWrapAlgorithm())
            .keyResolver(encryptionParameters.keyResolver())
            .requiresEncryption(true)
            .buildEncryptedBlobClient();
  }

  /**
   * @param blobServiceClient client towards the storage service
   * @param container name of the container containing the blob
   * @param name name of the blob
   * @param keyWrapAlgorithm see
   *     {@link EncryptedBlobClientBuilder#key(AsyncKeyEncryptionKey, String)}
   * @param keyEncryptionKey see
   *     {@link EncryptedBlobClientBuilder#key(AsyncKeyEncryptionKey, String)}.
   * @param keyEncryptionKeyResolver see
   *     {@link EncryptedBlobClientBuilder#keyResolver(AsyncKeyEncryptionKeyResolver)}.
   *     {@link EncryptionVersion#V1} is always used here. To choose the encryption version, see
   *     {@link #create(BlobContainerClient, String, EncryptionParameters)}.
   * @deprecated use {@link #create(BlobContainerClient, String, EncryptionParameters)} instead
   */
  @Deprecated(since = "6.1.16", forRemoval = true)
  public AzureEncryptedBlobPath(
      BlobServiceClient blobServiceClient,
      String container,
      String name,
      String keyWrapAlgorithm,
      AsyncKeyEncryptionKey keyEncryptionKey,
      AsyncKeyEncryptionKeyResolver keyEncryptionKeyResolver) {
    super(blobServiceClient, container, name);
    this.underlyingBlobClient =
        new EncryptedBlobClientBuilder(EncryptionVersion.V1)
            .blobClient(
                blobServiceClient
                    .getBlobContainerClient(container)
                    .getBlobClient(name))
            .key(keyEncryptionKey, keyWrapAlgorithm)
            .keyResolver(keyEncryptionKeyResolver)
            .requiresEncryption(true)
            .buildEncryptedBlobClient();
  }

  /**
   * @see #AzureEncryptedBlobPath(BlobServiceClient, String, String, String, AsyncKeyEncryptionKey,
   *     AsyncKeyEncryptionKeyResolver)
   * @deprecated use {@link #create(BlobContainerClient, String, EncryptionParameters)} instead
   */
  @Deprecated(since = "6.1.16", forRemoval = true)
  public AzureEncryptedBlobPath(
      BlobContainerClient container,
      String name,
      String keyWrapAlgorithm,
      AsyncKeyEncryptionKey keyEncryptionKey,
      AsyncKeyEncryptionKeyResolver keyEncryptionKeyResolver) {
    super(container, name);
    this.underlyingBlobClient =
        new EncryptedBlobClientBuilder(EncryptionVersion.V1)
            .blobClient(container.getBlobClient(name))
            .key(keyEncryptionKey, keyWrapAlgorithm)
            .keyResolver(keyEncryptionKeyResolver)
            .requiresEncryption(true)
            .buildEncryptedBlobClient();
  }

  /**
   * Specific method used for blob creation by an enclosing {@link AzureEncryptedCloudDirectory}.
   *
   * @param containerClient client towards the container containing the blob
   * @param blobName name of the blob
   * @param encryptionParameters the client-side encryption parameters to use on the underlying
   *     {@link EncryptedBlobClient}.
   * @return an instance of {@link AzureEncryptedBlobPath} with the right {@link
   *     EncryptedBlobClient} backing it.
   */
  public static AzureEncryptedBlobPath create(
      BlobContainerClient containerClient,
      String blobName,
      EncryptionParameters encryptionParameters) {
    return new AzureEncryptedBlobPath(containerClient, blobName, encryptionParameters);
  }

  @Override
  protected void uploadWithKnownLength(InputStream input, long length) {
    final EncryptedBlobClient client = getUnderlying();
    client.uploadWithResponse(new BlobParallelUploadOptions(input), null, Context.NONE);
  }

  @Override
  protected void uploadWithUnknownLength(InputStream input) {
    final EncryptedBlobClient client = getUnderlying();
    try (OutputStream blobOutput = client.getBlobOutputStream(true)) {
      input.transferTo(blobOutput);
    } catch (IOException e) {
      throw new IxdaRoRuntimeException(e);
    }
  }

  /**
   * This method uploads the given file at the location of this {@link
   * AAzureBlobPath}.
   *
   * @param path is the local path to the file that will be uploaded into the AzureBlobPath
   */
  @Override
  public void upload(Path path) {
    final File file = path.toFile();
    assertFileExists(file);
    final EncryptedBlobClient encryptedClient = getUnderlying();
    encryptedClient.uploadFromFileWithResponse(
        new BlobUploadFromFileOptions(path.toString()),
        null,
        Context.NONE);
  }

  public OutputStream getOutputStream() {
    return getUnderlying().getBlobOutputStream(true);
  }

  @Override
  public EncryptedBlobClient getUnderlying() {
    return underlyingBlobClient;
  }
}
