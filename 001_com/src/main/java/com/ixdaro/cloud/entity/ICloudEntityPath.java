package com.ixdaro.cloud.entity;

import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

/**
 * This entrance to the cloud entity makes it possible to pull entities and push contents
 * as entities.
 * <p>
 * Contrary to {@link ICloudEntity}, it is possible to obtain path to entities which do not (yet)
 * exist. {@link ICloudDirectory} uses such path in order to provide accesses to not-yet existing
 * entities.
 *
 * @param <E> the type of cloud physical entities
 * @see ICloudDirectory
 * @see ICloudEntity
 */
public interface ICloudEntityPath<E> {

    /**
     * Returns the name of the key in the bucket.
     *
     * @return the name of this entity
     */
    String getName();

    /**
     * Returns the name of the target bucket.
     *
     * @return the name of the bucket
     */
    String getBucket();

    /**
     * Checks whether this entity exists in the cloud.
     *
     * @return whether this entity exists
     */
    boolean exists();

    /**
     * Looks for this instance as a cloud entity, initializing it if needed.
     *
     * @return this instance as a cloud entity
     */
    ICloudEntity<E> toEntity();

    /**
     * The length of this entity.
     *
     * @return the physical length of the object in the cloud
     */
    long getLength();

    /**
     * Returns the last modification time of this entity.
     *
     * @return the last time when this entity is modified
     */
    Date getLastModifiedTime();

    /**
     * Deletes this entity.
     */
    void delete();

    /**
     * Creates an object from contents.
     *
     * @param content the content to be stored into the target entity
     */
    default void upload(byte[] content) {
        // Delegates with the array length so the stream upload knows its size in advance; a null
        // array fails here with a NullPointerException before any upload starts.
        upload(new ByteArrayInputStream(content), content.length);
    }

    /**
     * Creates a cloud entity with content pulled from an {@link InputStream input stream}.
     *
     * @param content an input stream with the content to store in the destination entity
     * @param length  the length of the stream
     */
    void upload(InputStream content, long length);

    /**
     * Uploads a file into an cloud entity.
     *
     * @param path a path to a local file
     */
    default void upload(Path path) {
        // Only files the default filesystem can represent can be uploaded, since the path is
        // turned into a java.io.File.
        File file = path.toFile();

        // A missing file is reported as an argument error, not as a read failure wrapped in
        // IxdaRoRuntimeException.
        if (!file.exists()) {
            throw new IllegalArgumentException("File does not exist: " + path);
        }
        // The stream is closed by try-with-resources whether the upload succeeds or throws.
        try (InputStream input = new FileInputStream(file)) {
            // The length is read from the file metadata once, before streaming; if the file grows
            // or shrinks during upload, the declared length and the bytes sent differ.
            upload(input, file.length());
        } catch (IOException e) {
            throw new IxdaRoRuntimeException("Problem while reading the file " + path, e);
        }
    }

    /**
     * Creates a file with a text content.
     *
     * @param content the content to store in this file
     * @param encoding the encoding to use
     */
    default void uploadText(String content, String encoding) {
        // The bytes are encoded first so the declared length is the encoded byte count, not the
        // character count: "é" in UTF-8 gives length 2. An unknown encoding name throws from
        // Charset.forName before any upload.
        final byte[] bytes = content.getBytes(Charset.forName(encoding));
        upload(new ByteArrayInputStream(bytes), bytes.length);
    }

    /**
     * Copies the content of a cloud entity into this current entity path.
     *
     * @param sourcePath the cloud entity to copy into the current path
     * @return the entity path once copy is completed
     */
    CompletableFuture<ICloudEntityPath<E>> copyFrom(ICloudEntity<E> sourcePath);

    /**
     * Initializes the streaming into an underlying cloud entity.
     * The content is expected to be streamed into the {@link OutputStream}.
     * The caller is responsible for closing the stream.
     *
     * @return the {@link OutputStream} into which the content should be streamed.
     */
    OutputStream getOutputStream();

}
