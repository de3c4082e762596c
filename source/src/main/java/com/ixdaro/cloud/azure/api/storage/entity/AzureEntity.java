package com.ixdaro.cloud.azure.api.storage.entity;

import com.ixdaro.cloud.azure.private_.BlobUtil;
import com.azure.storage.blob.specialized.BlobClientBase;

import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Entity for Azure Storage Blob.
 *
 * @param <B> type of blob in question.
 */
@AllArgsConstructor
public final class AzureEntity<B extends BlobClientBase> implements IAzureEntity {

  /** The wrapped type of the entity. */
  @Getter private final B underlying;

  /** {@inheritDoc} */
  @Override
  public String getName() {
    return underlying.getBlobName();
  }

  /** {@inheritDoc} */
  @Override
  public String getBucket() {
    return underlying.getContainerName();
  }

  /** {@inheritDoc} */
  @Override
  public long getLength() {
    // No difference is made between the reported length and the stored size.
    return getLengthOnStorage();
  }

  /** {@inheritDoc} */
  @Override
  public long getLengthOnStorage() {
    // Each call fetches the blob properties from storage; nothing is cached.
    return this.underlying.getProperties().getBlobSize();
  }

  /** {@inheritDoc} */
  @Override
  public Date getLastModified() {
    return convertOffsetDate(this.underlying.getProperties().getLastModified());
  }

  /** {@inheritDoc} */
  @Override
  public void delete() {
    BlobUtil.ifBlobExists(this.underlying::delete);
  }

  /** {@inheritDoc} */
  @Override
  public InputStream getInputStream() {
    return underlying.openInputStream();
  }

  /**
   * Converts an OffsetDateTime to its equivalent in (legacy) Date.
   *
   * @param date the instant to convert
   * @return the converted date
   */
  public static Date convertOffsetDate(final OffsetDateTime date) {
    // Precision is cut to milliseconds; for example 12:00:00.123456789 becomes 12:00:00.123. A
    // null date throws NullPointerException.
    return new Date(date.toInstant().toEpochMilli());
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " [name=" + getName() + ", bucket=" + getBucket() + "]";
  }
}
