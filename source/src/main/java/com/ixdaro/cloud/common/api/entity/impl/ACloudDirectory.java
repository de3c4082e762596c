/*
 * Holds a directory prefix and builds full cloud names for entities and subdirectories beneath it,
 * adding the "/" separator only when the prefix lacks a trailing one. Name building reads
 * getPrefix(), which subclasses may override, while equality, hashing and the string form read the
 * prefix field directly.
 */
package com.ixdaro.cloud.common.api.entity.impl;

import com.ixdaro.cloud.common.api.entity.ICloudDirectory;
import com.ixdaro.cloud.common.api.entity.ICloudEntity;

/**
 * Abstract implementation of an {@link ICloudDirectory}, facilitating writing the implementations
 * with shared architectures.
 *
 * @param <EntityT> the underlying cloud entity type
 */
public abstract class ACloudDirectory<EntityT extends ICloudEntity> implements ICloudDirectory<EntityT> {

	/**
	 * The prefix of the directory
	 */
	protected final String prefix;

	protected ACloudDirectory(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public String getPrefix() {
		return prefix;
	}

	@SuppressWarnings("hiding")
	protected String getSubEntityFullName(final String name) throws IllegalArgumentException {
		if (name.isEmpty()) {
			throw new IllegalArgumentException("name is empty");
		}
		final String actualPrefix = getPrefix();
		if (actualPrefix.isEmpty()) {
			return name;
		}
		if (actualPrefix.endsWith(CLOUD_FILE_SEPARATOR)) {
			return actualPrefix + name;
		}
		return actualPrefix + CLOUD_FILE_SEPARATOR + name;
	}

	/**
	 * The result always ends with the separator, without doubling it: prefix "data" with name "x"
	 * or "x/" gives "data/x/".
	 */
	protected String getSubDirectoryFullName(final String name) throws IllegalArgumentException {
		if (name.isEmpty()) {
			throw new IllegalArgumentException("name is empty");
		}

		String subDirectoryFullName = name;
		if (!name.endsWith(CLOUD_FILE_SEPARATOR)) {
			subDirectoryFullName += CLOUD_FILE_SEPARATOR;
		}

		final String prefix = getPrefix();

		if (prefix.isEmpty()) {
			return subDirectoryFullName;
		}
		if (prefix.endsWith(CLOUD_FILE_SEPARATOR)) {
			return prefix + subDirectoryFullName;
		}

		return prefix + CLOUD_FILE_SEPARATOR + subDirectoryFullName;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((prefix == null) ? 0 : prefix.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison makes two different subclasses with the same prefix unequal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ACloudDirectory<?> other = (ACloudDirectory<?>)obj;
		if (prefix == null) {
			if (other.prefix != null) {
				return false;
			}
		} else if (!prefix.equals(other.prefix)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append(this.getClass().getSimpleName());
		b.append(" [prefix=");
		b.append(prefix);
		b.append("]");
		return b.toString();
	}
}
