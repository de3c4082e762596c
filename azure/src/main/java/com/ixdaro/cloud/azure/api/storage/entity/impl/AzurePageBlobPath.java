package com.ixdaro.cloud.azure.api.storage.entity.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.PageRange;
import com.azure.storage.blob.specialized.PageBlobClient;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link ICloudEntityPath} implementation for page blobs.
 */
public final class AzurePageBlobPath extends AAzureBlobPath {

  private static final long PAGE_SIZE = 512L;

  /**
   * @param blobServiceClient the client towards the container server
   * @param container the name of the container with respect to the server
   * @param name path of the blob relative to the container
   */
  public AzurePageBlobPath(BlobServiceClient blobServiceClient, String container, String name) {
    super(blobServiceClient, container, name);
  }

  /**
   * @param container client towards the container containing the blob
   * @param name path of the blob relative to the container
   */
  public AzurePageBlobPath(BlobContainerClient container, String name) {
    super(container, name);
  }

  @Override
  protected void uploadWithKnownLength(InputStream input, long length) {
    assertAlignedWithPageSize(length);
    final PageBlobClient client = getUnderlying();
    client.create(length, true);
    // The service takes at most MAX_PUT_PAGES_BYTES in one page write.
    for (long start = 0; start < length; start += PageBlobClient.MAX_PUT_PAGES_BYTES) {
      final long end = Math.min(start + PageBlobClient.MAX_PUT_PAGES_BYTES, length) - 1;
      client.uploadPages(new PageRange().setStart(start).setEnd(end), input);
    }
  }

  @Override
  protected void uploadWithUnknownLength(InputStream input) {
    throw new UnsupportedOperationException(
        name + ":uploading data of unknown length is not supported for page blobs");
  }

  public OutputStream getOutputStream() {
    throw new UnsupportedOperationException("This operation is not supported for page blobs");
  }

  @Override
  public PageBlobClient getUnderlying() {
    return container.getBlobClient(name).getPageBlobClient();
  }

  private void assertAlignedWithPageSize(long length) {
    if (!isAlignedWithPageSize(length)) {
      throw new IxdaRoRuntimeException(
          name + ": length " + length + " is not a multiple of the page blob size " + PAGE_SIZE);
    }
  }

  private static boolean isAlignedWithPageSize(long value) {
    // Equivalent of % PAGE_SIZE == 0 in faster :-)
    return (value & (PAGE_SIZE - 1)) == 0;
  }
}
