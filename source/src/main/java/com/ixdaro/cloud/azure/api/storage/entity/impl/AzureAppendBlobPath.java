package com.ixdaro.cloud.azure.api.storage.entity.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.specialized.AppendBlobClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Path to Azure Storage <b>append</b> Blob.
 *
 */
public final class AzureAppendBlobPath extends AAzureBlobPath {

  /**
   * Constructor.
   *
   * @param blobServiceClient the wrapped client for the Storage service
   * @param container the container holding the blob
   * @param blob the full name of the blob, i.e. the name <b>and</b> the path to this blob
   */
  public AzureAppendBlobPath(
      final BlobServiceClient blobServiceClient, final String container, final String blob) {
    super(blobServiceClient, container, blob);
  }

  /**
   * Constructor.
   *
   * @param container the wrapped client for the container
   * @param blob the full name of the blob, i.e. the name <b>and</b> the path to this blob
   */
  public AzureAppendBlobPath(final BlobContainerClient container, final String blob) {
    super(container, blob);
  }

  @Override
  protected void uploadWithKnownLength(final InputStream input, final long length) {
    final AppendBlobClient client = getUnderlying();
    // create(true) overwrites any existing blob, so an upload replaces the old content instead of
    // appending to it.
    client.create(true);
    // A zero-length upload leaves an empty blob and sends no block.
    if (length != 0) {
      // The blob output stream splits the content into blocks the service accepts.
      try (OutputStream blobOutput = client.getBlobOutputStream()) {
        input.transferTo(blobOutput);
      } catch (final IOException e) {
        throw new IxdaRoRuntimeException(e, name);
      }
    }
  }

  @Override
  protected void uploadWithUnknownLength(final InputStream input) {
    final AppendBlobClient client = getUnderlying();
    // The blob is recreated here too, so the existing content is dropped before the stream is
    // copied.
    client.create(true);

    // The blob output stream is closed by the try block, which ends the write.
    try (OutputStream blobOutput = client.getBlobOutputStream()) {
      input.transferTo(blobOutput);
    } catch (final IOException e) {
      throw new IxdaRoRuntimeException(e, name);
    }
  }

  @Override
  public OutputStream getOutputStream() {
    final AppendBlobClient client = getUnderlying();
    // Opening a stream recreates the blob, so anything written earlier is lost.
    client.create(true);
    return client.getBlobOutputStream();
  }

  @Override
  public AppendBlobClient getUnderlying() {
    // Builds a new client on each call; nothing is cached.
    return this.container.getBlobClient(this.name).getAppendBlobClient();
  }
}
