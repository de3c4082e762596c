package com.selsaren.msg.csv.filesystem.impl;

import com.selsaren.msg.csv.IFileInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;

/**
 * {@link IFileInfo} implementation dedicated to {@link Path} identified files.
 */
public class FileSystemFileInfo implements IFileInfo<Path> {

	/** The path on the file system. */
	protected final Path path;
	/** The basic attributes of the file. */
	protected final BasicFileAttributes attributes;
	/** The simple name of a file. */
	protected final String simpleName;
	/** The full name of a file. */
	protected final String fullName;
	/** The last modification date of a file, as a timestamp, expressed in milliseconds since epoch. */
	protected final Long lastModifiedTime;

	/** The type of file. */
	protected final IFileInfo.FileType fileType;

	/**
	 * Constructor.
	 * @param file The path on the file system.
	 *
	 * @throws IOException
	 *            If an error occurs during the reading of the file.
	 */
	public FileSystemFileInfo(final Path file) throws IOException {
		// Reading the attributes first makes the constructor throw for a missing or unreadable
		// file before any field is set.
		this.attributes = Files.readAttributes(file, BasicFileAttributes.class); // Checks if file exists
		this.path = file;
		this.simpleName = file.getFileName().toString();
		this.fullName = file.toString();
		this.lastModifiedTime = attributes.lastModifiedTime().toMillis();
		// The file type comes from the simple name only, not from the file contents.
		this.fileType = computeFileType(simpleName);
	}

	/**
	 * Constructor with preloaded file information. The file itself is not accessed.
	 *
	 * @param file
	 *            The path on the file system.
	 * @param attributes
	 *            {@link BasicFileAttributes} of the file, may be null.
	 * @param simpleName
	 *            the simple name of the file.
	 * @param fullName
	 *            the full name of the file.
	 * @param lastModifiedTime
	 *            the last modification timestamp, may be null.
	 * @throws IOException
	 *            If an error occurs during the reading of the file.
	 */
	public FileSystemFileInfo(
			final Path file,
			final BasicFileAttributes attributes,
			final String simpleName,
			final String fullName,
			final Long lastModifiedTime) throws IOException {
		this.attributes = attributes;
		this.path = file;
		this.simpleName = simpleName;
		this.fullName = fullName;
		// The timestamp may be null, for example for a deleted file, so callers of
		// getLastModifiedTime must handle null.
		this.lastModifiedTime = lastModifiedTime;
		this.fileType = computeFileType(simpleName);
	}

	@Override
	public Path getIdentifier() {
		return path;
	}

	@Override
	public String getName() {
		return simpleName;
	}

	@Override
	public String getFullName() {
		return fullName;
	}

	@Override
	public Long getLastModifiedTime() {
		return lastModifiedTime;
	}

	@Override
	public IFileInfo.FileType getFileType() {
		return fileType;
	}

	public BasicFileAttributes getFileAttributes() {
		return attributes;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		} else if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		final FileSystemFileInfo other = (FileSystemFileInfo) obj;
		// Equality uses only the path, so infos of the same file with different timestamps are
		// equal and collapse in sets.
		return this.path.equals(other.path);
	}

	@Override
	public int hashCode() {
		return this.path.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName()
				+ " [fullName="
				+ getFullName()
				+ ", lastModifiedTime="
				+ (lastModifiedTime == null ? null : new Date(lastModifiedTime))
				+ "]";
	}

}
