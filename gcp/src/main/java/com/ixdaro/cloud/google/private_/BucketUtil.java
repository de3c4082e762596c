/*
 * Deletes a Cloud Storage bucket together with its contents.
 */
package com.ixdaro.cloud.google.private_;

import com.google.api.gax.paging.Page;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class to manipulate GS buckets.
 *
 */
public class BucketUtil {

    private BucketUtil() {
        // prevent instantiation
    }

    private static final Logger LOG = Logger.getLogger(BucketUtil.class.getName());

    /**
     * A missing bucket is treated as already deleted and is only logged at FINE. Otherwise every
     * object is deleted first, because the service refuses to delete a bucket that still holds
     * objects; iterateAll walks all result pages. A false result from the bucket delete raises
     * IxdaRoRuntimeException.
     */
    public static void deleteBucket(final Storage storage, final String bucket) {
        final Bucket b = storage.get(bucket);
        if (b == null) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Tried to delete a non-existing bucket: " + bucket);
            }
            // Technically the deletion was successful.
            return;
        }

        final Page<Blob> blobs = b.list();
        for (final Blob blob : blobs.iterateAll()) {
            blob.delete();
        }
        if (b.delete()) {
            // OK
        } else {
            throw new IxdaRoRuntimeException("Could not delete " + bucket);
        }
    }

}
