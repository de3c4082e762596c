package com.ixdaro.cloud.azure.api.storage.entity;

import com.ixdaro.cloud.azure.private_.BlobUtil;
import com.azure.storage.blob.specialized.BlobClientBase;

import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.Date;

import lombok.Getter;

/**
 * Common implementation for {@link IAzureEntity}.
 *
 * @param <B> type of the {@link BlobClientBase} being represented
 */
@Getter
public final class AzureEntity<B extends BlobClientBase> implements IAzureEntity {

	/**
	 * The object in underlying blob service.
	 */
	private final B underlying;

	/**
	 * Creates an {@link IAzureEntity}.
	 *
	 * @param underlying the underlying blob service object
	 */
	public AzureEntity(final B underlying) {
		this.underlying = underlying;
	}

	@Override
	public String getName() {
		return this.underlying.getBlobName();
	}

	@Override
	public String getBucket() {
		return this.underlying.getContainerName();
	}

	@Override
	public long getLength() {
		return getLengthOnStorage();
	}

	@Override
	public long getLengthOnStorage() {
		return this.underlying.getProperties().getBlobSize();
	}

	@Override
	public Date getLastModified() {
		return convertOffsetDate(this.underlying.getProperties().getLastModified());
	}

	@Override
	public void delete() {
		BlobUtil.ifBlobExists(this.underlying::delete);
	}

	@Override
	public InputStream getInputStream() {
		return this.underlying.openInputStream();
	}

	/**
	 * Converts OffsetDateTime returned by {@link com.azure.storage.blob.models.BlobProperties}.
	 *
	 * @param date the properties date
	 * @return a corresponding date
	 */
	public static Date convertOffsetDate(final OffsetDateTime date) {
		return new Date(date.toInstant().toEpochMilli());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [name=" + getName() + ", bucket=" + getBucket() + "]";
	}
}
