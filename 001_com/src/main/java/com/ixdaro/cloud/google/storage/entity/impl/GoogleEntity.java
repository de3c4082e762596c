/*
 * Adapts a loaded Blob to the AEntity contract, reading metadata and content straight from that
 * Blob.
 */
package com.ixdaro.cloud.google.storage.entity.impl;

import com.ixdaro.cloud.entity.impl.AEntity;
import com.google.cloud.storage.Blob;

import java.io.InputStream;
import java.nio.channels.Channels;
import java.util.Date;

public class GoogleEntity extends AEntity<Blob> {

    public GoogleEntity(final Blob underlying) {
        super(underlying);
    }

    @Override
    public String getName() {
        return this.underlying.getName();
    }

    @Override
    public String getBucket() {
        return this.underlying.getBucket();
    }

    @Override
    public long getLength() {
        return this.underlying.getSize();
    }

    /**
     * Reports the same object size as getLength, since no separate stored size is read.
     */
    @Override
    public long getLengthOnStorage() {
        return this.underlying.getSize();
    }

    @Override
    public Date getLastModified() {
        return new Date(this.underlying.getUpdateTime());
    }

    @Override
    public void delete() {
        this.underlying.delete();
    }

    @Override
    public void close() throws Exception {
        // No resource
    }

    /**
     * Streams the object through the blob's reader channel. The returned stream holds that
     * channel, so the caller must close it, because close() here releases nothing.
     */
    @Override
    public InputStream getInputStream() {
        return Channels.newInputStream(this.underlying.reader());
    }
}
