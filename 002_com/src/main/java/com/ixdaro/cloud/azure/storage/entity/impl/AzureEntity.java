/*
 * Wraps a blob client and answers name, container, size and last-modified time by asking that
 * client, so each call reads live blob properties rather than cached values. Deletion is handed to
 * BlobUtil.ifBlobExists, reading goes through the client's input stream, and close has nothing to
 * release.
 */
package com.ixdaro.cloud.azure.storage.entity.impl;

import com.ixdaro.cloud.azure.storage.impl.BlobUtil;
import com.ixdaro.cloud.entity.impl.AEntity;
import com.azure.storage.blob.specialized.BlobClientBase;

import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.Date;

public class AzureEntity<U extends BlobClientBase> extends AEntity<U> {

	/**
	 * {@link AzureEntity} constructor.
	 *
	 * @param underlying the underlying blob client
	 */
	public AzureEntity(U underlying) {
		super(underlying);
	}

	@Override
	public String getName() {
		return underlying.getBlobName();
	}

	@Override
	public String getBucket() {
		return underlying.getContainerName();
	}

	@Override
	public long getLength() {
		// The logical length is taken to be the stored blob size, so both getters report the same
		// value.
		return getLengthOnStorage();
	}

	@Override
	public long getLengthOnStorage() {
		return underlying.getProperties().getBlobSize();
	}

	@Override
	public Date getLastModified() {
		return convertOffsetDate(underlying.getProperties().getLastModified());
	}

	@Override
	public void delete() {
		BlobUtil.ifBlobExists(underlying::delete);
	}

	@Override
	public InputStream getInputStream() {
		return underlying.openInputStream();
	}

	@Override
	public void close(){

	}

	/**
	 * Going through epoch milliseconds drops any finer precision of the offset timestamp.
	 */
	protected static Date convertOffsetDate(final OffsetDateTime date) {
		return new Date(date.toInstant().toEpochMilli());
	}

}
