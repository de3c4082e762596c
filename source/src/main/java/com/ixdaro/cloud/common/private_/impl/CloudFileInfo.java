package com.ixdaro.cloud.common.private_.impl;

import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.source.csv.api.IFileInfo;
import com.ixdaro.tech.concurrency.internal.ILazyInitializer;
import com.ixdaro.tech.concurrency.internal.ThreadSafeLazyInitializer;

import java.util.Date;

/** Information about a file that is available in a cloud storage. */
public class CloudFileInfo<EntityT extends ICloudEntity>
		implements IFileInfo<ICloudEntityPath<EntityT>> {

	/** Location of the file in a cloud storage. */
	protected final ICloudEntityPath<EntityT> path;

	/** Name of file without any path components. */
	protected final String simpleName;

	/** Full name of the file, as given by the path. */
	protected final String fullName;

	/** Timestamp, when the file was last modified. */
	protected final ILazyInitializer<Long> lastModifiedTime;

	/** Type of file */
	protected final FileType fileType;

	public CloudFileInfo(final ICloudEntityPath<EntityT> path) {
		this.path = path;
		// Get only the file name, without any paths
		final String[] array = path.getName().split("/");
		this.simpleName = array[array.length - 1];
		this.fullName = path.toString();
		this.lastModifiedTime =
				new ThreadSafeLazyInitializer<>(() -> CloudFileInfo.retrieveLastModifiedTime(path));
		this.fileType = computeFileType(this.simpleName);
	}

	@Override
	public ICloudEntityPath<EntityT> getIdentifier() {
		return this.path;
	}

	@Override
	public String getName() {
		return this.simpleName;
	}

	@Override
	public String getFullName() {
		return this.fullName;
	}

	@Override
	public Long getLastModifiedTime() {
		return this.lastModifiedTime.get();
	}

	@Override
	public FileType getFileType() {
		return this.fileType;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		} else if (obj == null || this.getClass() != obj.getClass()) {
			return false;
		}
		return this.path.equals(((CloudFileInfo<?>) obj).path);
	}

	@Override
	public int hashCode() {
		return this.path.hashCode();
	}

	@Override
	public String toString() {
		final var b = new StringBuilder();
		b.append("CloudFileInfo [");
		b.append("fullName=");
		b.append(this.fullName);
		if (this.lastModifiedTime.isInitialized()) {
			final Long lastModified = this.lastModifiedTime.get();
			if (lastModified != null) {
				b.append(", lastModifiedTime=");
				b.append(new Date(lastModified));
			}
		}
		b.append("]");
		return b.toString();
	}

	/**
	 * Returns the timestamp of when the specified file was last modified.
	 *
	 * @return Timestamp of the last modification of the specified file, or <code>null</code> if
	 *         the path has no last modified date.
	 */
	private static Long retrieveLastModifiedTime(final ICloudEntityPath<?> path) {
		final Date date = path.getLastModifiedTime();
		return null != date ? date.getTime() : null;
	}
}
