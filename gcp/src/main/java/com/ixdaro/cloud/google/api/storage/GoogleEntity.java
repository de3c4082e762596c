/*
 * Adapts a Google Cloud Storage blob to the common cloud entity interface by passing every
 * accessor, delete and read straight to the wrapped blob.
 */
package com.ixdaro.cloud.google.api.storage;

import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.google.cloud.storage.Blob;

import java.io.InputStream;
import java.nio.channels.Channels;
import java.util.Date;

import lombok.Getter;

/**
 * Representation of a Google Cloud Storage entity.
 *
 * <p><b>Not a java bean</b>
 */
public final class GoogleEntity implements ICloudEntity {

  @Getter private final Blob underlying;

  public GoogleEntity(Blob blob) {
    this.underlying = blob;
  }

  @Override
  public String getName() {
    return underlying.getName();
  }

  @Override
  public String getBucket() {
    return underlying.getBucket();
  }

  @Override
  public long getLength() {
    return underlying.getSize();
  }

  @Override
  public long getLengthOnStorage() {
    // Reports the same blob size as getLength, so stored length and content length are treated as
    // equal.
    return underlying.getSize();
  }

  @Override
  public Date getLastModified() {
    // The blob's update time, in milliseconds since the epoch, becomes the last-modified date.
    return new Date(underlying.getUpdateTime());
  }

  @Override
  public void delete() {
    underlying.delete();
  }

  @Override
  public InputStream getInputStream() {
    // Each call opens a new reader on the blob, so each returned stream starts at the beginning of
    // the object; closing the stream closes that reader.
    return Channels.newInputStream(underlying.reader());
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " [name=" + getName() + ", bucket=" + getBucket() + "]";
  }
}
