package com.ixdaro.cloud.azure.private_;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.models.BlobErrorCode;
import com.azure.storage.blob.models.BlobStorageException;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Some utilities methods for cloud storage manipulation.
 *
 */
public class BlobUtil {

    public static final String DEV_STORAGE = "UseDevelopmentStorage=true";

    private static final String AZURE_ENCRYPTION_METADATA_KEY = "encryptiondata";

    private BlobUtil() {
        // Not used.
    }

    /**
     * Calls the given runnable and handles the exception if the blob does not exist. Do nothing in this case. It ease
     * the handling of the default case when the blob does not exists.
     *
     * @param r
     *            Runnable to call.
     *
     * @throws BlobStorageException
     *             if the exception is thrown by the runnable and its code is neither BLOB_NOT_FOUND nor
     *             CONTAINER_NOT_FOUND
     */
    public static void ifBlobExists(Runnable r) {
        try {
            r.run();
        } catch (BlobStorageException se) {
            if (!se.getErrorCode().equals(BlobErrorCode.BLOB_NOT_FOUND)
                    && !se.getErrorCode().equals(BlobErrorCode.CONTAINER_NOT_FOUND)) {
                throw se;
            }
        }
    }

    /**
     * Calls the given callable and handles the exception if the blob does not exist. Return the given defaultValue in
     * this case. Really ease the handling of the default case when the blob does not exists.
     *
     * @param <T>
     *            Object's type to return.
     * @param callable
     *            Callable to call.
     * @param defaultValue
     *            object to return if the blob or its container does not exist
     *
     * @return value returned by the given Callable
     *
     * @throws BlobStorageException
     *             if the exception is thrown by the callable and its code is neither BLOB_NOT_FOUND nor
     *             CONTAINER_NOT_FOUND
     */
    public static <T> T ifBlobExists(Supplier<? extends T> callable, T defaultValue) {
        try {
            return callable.get();
        } catch (BlobStorageException se) {
            if (!se.getErrorCode().equals(BlobErrorCode.BLOB_NOT_FOUND)
                    && !se.getErrorCode().equals(BlobErrorCode.CONTAINER_NOT_FOUND)) {
                throw se;
            }
            return defaultValue;
        }
    }

    /**
     * Calls the given callable and handles the exception if the blob does not exist. Call the given defaultValue in
     * this case. Really ease the handling of the default case when the blob does not exists.
     *
     * @param <T>
     *            Object's type to return.
     * @param callable
     *            Callable to call.
     * @param defaultValue
     *            supplier of the object to return if the blob or its container does not exist
     *
     * @return value returned by the given Callable
     *
     * @throws BlobStorageException
     *             if the exception is thrown by the callable and its code is neither BLOB_NOT_FOUND nor
     *             CONTAINER_NOT_FOUND
     */
    public static <T> T ifBlobExists(Supplier<? extends T> callable, Supplier<? extends T> defaultValue) {
        try {
            return callable.get();
        } catch (BlobStorageException se) {
            if (!se.getErrorCode().equals(BlobErrorCode.BLOB_NOT_FOUND)
                    && !se.getErrorCode().equals(BlobErrorCode.CONTAINER_NOT_FOUND)) {
                throw se;
            }
            return defaultValue.get();
        }
    }

    public static boolean isEncryptedOnClientSide(Map<String, String> infos) {
        return infos != null && infos.containsKey(AZURE_ENCRYPTION_METADATA_KEY);
    }

    /**
     * Create the container described by the given container if the container does not exist.
     *
     * @param container
     *            container to create
     *
     * @return {@code true} if the container has been created
     */
    public static boolean createContainerIfDoesNotExist(BlobContainerClient container) {
        try {
            container.create();
            return true;
        } catch (BlobStorageException e) {
            if (e.getErrorCode().equals(BlobErrorCode.CONTAINER_ALREADY_EXISTS)) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Delete the container described by the given container if the container exists.
     *
     * @param container
     *            container to delete
     *
     * @return {@code true} if the container has been deleted
     */
    public static boolean deleteContainerIfExists(BlobContainerClient container) {
        try {
            container.delete();
            return true;
        } catch (BlobStorageException e) {
            if (e.getErrorCode().equals(BlobErrorCode.CONTAINER_NOT_FOUND)) {
                return false;
            }
            throw e;
        }
    }

}
