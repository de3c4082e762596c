package com.ixdaro.msg.csv.impl;

import com.ixdaro.cloud.entity.ICloudEntityPath;
import com.ixdaro.concurrent.util.impl.DoubleCheckedLockingLazyInitializer;
import com.ixdaro.tech.concurrency.internal.ILazyInitializer;
import com.selsaren.msg.csv.IFileInfo;

import java.util.Date;

/**
 * An implementation of {@link IFileInfo} based on a {@link ICloudEntityPath} identifier.
 *
 * @param <E>
 *            Type of the external file metadata
 */
public class CloudFileInfo<E> implements IFileInfo<ICloudEntityPath<E>> {


	/**
	 * The (cloud) path of the CSV file
	 */
	protected final ICloudEntityPath<E> path;

	/**
	 * The name of the CSV file
	 */
	protected final String simpleName;

	/**
	 * The full name of the CSV file
	 */
	protected final String fullName;

	/**
	 * The last modified time of the CSV file
	 */
	protected final ILazyInitializer<Long> lastModifiedTime;

	/**
	 * The type of the CSV file, computed from its name.
	 */
	protected final FileType fileType;

	public CloudFileInfo(ICloudEntityPath<E> path) {
		this.path = path;
		// The simple name is the text after the last "/". For "dir/sub/a.csv" that gives "a.csv".
		// A name ending in "/" splits into no trailing empty element, so the previous segment is
		// used instead.
		final String[] array = path.getName().split("/");
		this.simpleName = array[array.length - 1];
		this.fullName = path.toString();
		// The last modified time is fetched from the cloud only on first access and then cached;
		// it may be null.
		this.lastModifiedTime = new DoubleCheckedLockingLazyInitializer<>(() -> retrieveLastModifiedTime(path));
		this.fileType = computeFileType(simpleName);
	}

	@Override
	public ICloudEntityPath<E> getIdentifier() {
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
		return lastModifiedTime.get();
	}

	@Override
	public FileType getFileType() {
		return fileType;
	}

	/**
	 * Equality and hash use only the path, so two infos for the same path are equal even if their
	 * cached times differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null
				|| this.getClass() != obj.getClass()) {
			return false;
		}
		final CloudFileInfo<?> fileInfo = (CloudFileInfo<?>) obj;
		return path.equals(fileInfo.path);
	}

	@Override
	public int hashCode() {
		return this.path.hashCode();
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append("CloudFileInfo [fullName=");
		b.append(fullName);
		// This check avoids a remote fetch just to build a string; the time is shown only if it
		// was already loaded.
		if (lastModifiedTime.isInitialized()) {
			final Long lastModified = lastModifiedTime.get();
			if (lastModified != null) {
				b.append(", lastModifiedTime=");
				b.append(new Date(lastModified));
			}
		}
		b.append("]");
		return b.toString();
	}

	private static Long retrieveLastModifiedTime(ICloudEntityPath<?> path) {
		final Date date = path.getLastModifiedTime();
		// A missing date is kept as null rather than 0.
		return null != date ? date.getTime() : null;
	}
}
