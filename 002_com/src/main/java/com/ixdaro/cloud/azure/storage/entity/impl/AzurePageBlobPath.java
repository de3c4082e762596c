/*
 * Exposes a page blob as a storage path. Uploads of known length are checked against the 512-byte
 * page size, then the blob is created (overwriting any existing one) and filled by page ranges
 * read from the input in order. Uploads of unknown length and output streams are refused, because
 * a page blob needs its size up front. Each getUnderlying call derives a new page client from the
 * container and name.
 */
package com.ixdaro.cloud.azure.storage.entity.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.PageRange;
import com.azure.storage.blob.specialized.BlobClientBase;
import com.azure.storage.blob.specialized.PageBlobClient;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link ICloudEntityPath} over a page blob.
 */
public class AzurePageBlobPath extends AAzureBlobPath<BlobClientBase> {

	/**
	 * Must stay a power of two, since isAlignedWithPageSize tests alignment with a bit mask.
	 */
	protected static final long PAGE_SIZE = 512;

	public AzurePageBlobPath(final BlobServiceClient blobServiceClient,
							 final String container,
							 final String name) {
		super(blobServiceClient, container, name);
	}

	public AzurePageBlobPath(final BlobContainerClient container,
							 final String name) {
		super(container, name);
	}
	
	@Override
	protected void uploadWithKnownLength(final InputStream input, final long length) {
		// Checked before create, so a misaligned length never leaves an empty blob behind.
		assertAlignedWithPageSize(length);

		final PageBlobClient client = getUnderlying();
		client.create(length, true);
		// Writes in chunks of at most MAX_PUT_PAGES_BYTES with inclusive end offsets; with M for
		// that maximum, a length of 2M+512 gives ranges 0..M-1, M..2M-1 and 2M..2M+511. A length
		// of zero skips the loop and leaves an empty blob.
		for (long offset = 0; offset < length; offset += PageBlobClient.MAX_PUT_PAGES_BYTES) {
			final long chunk = Math.min(PageBlobClient.MAX_PUT_PAGES_BYTES, length - offset);
			client.uploadPages(new PageRange().setStart(offset).setEnd(offset + chunk - 1), input);
		}
	}

	@Override
	protected void uploadWithUnknownLength(final InputStream input) {
		throw new UnsupportedOperationException(name + ":uploading data of unknown length is not supported for page blobs");
	}

	@Override
	public OutputStream getOutputStream() {
		throw new UnsupportedOperationException("This operation is not supported for page blobs");
	}

	@Override
	public PageBlobClient getUnderlying() {
		return container.getBlobClient(name).getPageBlobClient();
	}

	protected void assertAlignedWithPageSize(final long length) {
		if (!isAlignedWithPageSize(length)) {
			throw new IxdaRoRuntimeException(name + ": length " + length + " is not a multiple of the page blob size " + AzurePageBlobPath.PAGE_SIZE);
		}
	}

	protected static boolean isAlignedWithPageSize(final long value) {
		// Masks the low bits: 1536 & 511 is 0 (aligned), 1000 & 511 is 488 (rejected).
		return (value & (PAGE_SIZE - 1)) == 0;
	}
}
