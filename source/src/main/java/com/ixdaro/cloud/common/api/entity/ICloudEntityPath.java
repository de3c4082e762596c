package com.ixdaro.cloud.common.api.entity;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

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
 * A path pointing to a cloud storage entity.
 *
 * @param <EntityT> the type of the entity
 */
public interface ICloudEntityPath<EntityT extends ICloudEntity> {

	/**
	 * @return the name
	 */
	public String getName();

	/**
	 * @return the bucket where this file stands
	 */
	public String getBucket();

	/**
	 * If this path is associated with an existing entity, this method will return <code>true</code>.
	 * Otherwise <code>false</code> will be returned.
	 *
	 * The way such a check is implemented depends on the type of the underlying cloud storage.
	 * Most typically, one has a unique identifier. In particular, when considering files on a
	 * filesystem, that identifier would be the absolute path of the file. In contrast, the unique
	 * identifier in an AWS S3 storage is its bucket name and object name.
	 * For a bucket in an (Azure) Azure Storage Blob, the identifier would be the container URL
	 * and the blob path.
	 *
	 * @return <code>true</code> if the entity exists, <code>false</code> otherwise
	 */
	public boolean exists();

	/**
	 * @return the underlying entity
	 */
	public EntityT toEntity();

	/**
	 * @return the file length as a number of bytes
	 */
	public long getLength();

	/**
	 * @return the date of last modification
	 */
	public Date getLastModifiedTime();

	/**
	 * Deletes the file if it exists
	 *
	 * @deprecated Modifications of the cloud storage will be removed from the scope of this library.
	 */
	@Deprecated(since = "6.1", forRemoval = true)
	public void delete();

	/**
	 * Creates the entity using the provided content. If an entity is already pointed to by this path,
	 * it will be overwritten.
	 *
	 * @param content the data for the new entity
	 *
	 * @deprecated Modifications of the cloud storage will be removed from the scope of this library.
	 */
	@Deprecated(since = "6.1", forRemoval = true)
	public default void upload(byte[] content) {
		// The whole array is uploaded, with its length as the content length. A null array throws
		// NullPointerException.
		upload(new ByteArrayInputStream(content), content.length);
	}

	/**
	 * Creates the entity using the provided input stream. If an entity is
	 * already pointed to by this path, it will be overwritten.
	 *
	 * @param input the input stream
	 * @param length the length of the content in input
	 *
	 * @deprecated Modifications of the cloud storage will be removed from the scope of this library.
	 */
	@Deprecated(since = "6.1", forRemoval = true)
	public void upload(InputStream input, long length);

	/**
	 * Creates the entity using the given local file.
	 * If an entity is already pointed to by this file path, it will be overwritten.
	 *
	 * @param path the path to the local file that will be uploaded
	 *
	 * @deprecated Modifications of the cloud storage will be removed from the scope of this library.
	 */
	@Deprecated(since = "6.1", forRemoval = true)
	public default void upload(Path path) {
		final File file = path.toFile();
		// File.exists() is also true for a directory. Opening a directory then fails in
		// FileInputStream and is wrapped below.
		if (!file.exists()) {
			throw new IllegalArgumentException("File does not exist: " + path);
		}
		// The stream is closed as soon as upload returns, so upload must finish reading it before
		// returning.
		try (final InputStream input = new FileInputStream(file)) {
			// The length is read from the file at call time and must match what the stream then
			// yields.
			upload(input, file.length());
		} catch (IOException e) {
			// Failures opening, reading or closing the file are rethrown unchecked, with the path
			// in the message.
			throw new IxdaRoRuntimeException("Problem while reading the file " + path, e);
		}
	}

	/**
	 * Creates the entity using the given text content. If an entity is
	 * already pointed to by this path, it will be overwritten.
	 *
	 * @param content the text of the entity
	 * @param charsetName the name of the charset
	 *
	 * @deprecated Modifications of the cloud storage will be removed from the scope of this library.
	 */
	@Deprecated(since = "6.1", forRemoval = true)
	public default void uploadText(String content, String charsetName) {
		// An unknown or illegal charset name throws before anything is uploaded. The length passed
		// is the byte count, not the character count: "é" is 2 bytes in UTF-8.
		final byte[] bytes = content.getBytes(Charset.forName(charsetName));
		upload(new ByteArrayInputStream(bytes), bytes.length);
	}

	/**
	 * Copy the content of the given entity into this path as a new {@link ICloudEntity}.
	 * If an entity is already pointed to by this path, it will be overwritten.
	 *
	 * @param entity the entity to copy
	 * @return a future aggregating all the copy operation parts
	 *
	 * @deprecated Modifications of the cloud storage will be removed from the scope of this library.
	 */
	@Deprecated(since = "6.1", forRemoval = true)
	public CompletableFuture<ICloudEntityPath<EntityT>> copyFrom(EntityT entity);

	/**
	 * Gives an {@link OutputStream} for the entity associated with this path.
	 * Writing to the output stream is supposed to write the contents of the entity.
	 *
	 * Watch out, calls to this method must be followed by a call to
	 * {@link OutputStream#close()} on the output stream
	 *
	 * @return the {@link OutputStream} for that entity
	 *
	 * @deprecated Modifications of the cloud storage will be removed from the scope of this library.
	 */
	@Deprecated(since = "6.1", forRemoval = true)
	public OutputStream getOutputStream();
}
