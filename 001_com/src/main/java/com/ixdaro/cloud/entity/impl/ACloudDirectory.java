/*
 * Holds a directory's prefix and builds full cloud names for the entities and subdirectories under
 * it. Names are built by joining the prefix and a child name with "/". Equality, hashing and the
 * string form depend only on the runtime class and the prefix.
 */
package com.ixdaro.cloud.entity.impl;

import com.ixdaro.cloud.entity.ICloudDirectory;

public abstract class ACloudDirectory<E> implements ICloudDirectory<E> {

    /** The entity prefix, ending with "/" if it is a directory. */
    protected final String prefix;

    protected ACloudDirectory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public String getPrefix() {
        return this.prefix;
    }

    /**
     * An empty name is rejected. Otherwise exactly one separator is placed between a non-empty
     * prefix and the name. For example, "path/to" and "path/to/" both give "path/to/a.txt" for the
     * name "a.txt". The name itself is used as given.
     */
    protected String getSubEntityFullName(String name) throws IllegalArgumentException {
        if (name.isEmpty()) {
            throw new IllegalArgumentException("name is empty");
        }
        final String prefix = getPrefix();
        if (prefix.isEmpty()) {
            return name;
        } else {
            if (prefix.endsWith(CLOUD_FILE_SEPARATOR)) {
                return prefix + name;
            } else {
                return prefix + CLOUD_FILE_SEPARATOR + name;
            }
        }
    }

    /**
     * Works like getSubEntityFullName, but first appends "/" to the name so the result reads as a
     * directory. For example, prefix "" and name "sub" give "sub/".
     */
    protected String getSubDirectoryFullName(String name) throws IllegalArgumentException {
        if (name.isEmpty()) {
            throw new IllegalArgumentException("name is empty");
        }
        if (!name.endsWith(CLOUD_FILE_SEPARATOR)) {
            name = name + CLOUD_FILE_SEPARATOR;
        }
        final String prefix = this.getPrefix();
        if (prefix.isEmpty()) {
            return name;
        } else {
            if (prefix.endsWith(CLOUD_FILE_SEPARATOR)) {
                return prefix + name;
            } else {
                return prefix + CLOUD_FILE_SEPARATOR + name;
            }
        }
    }
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the prefix feeds the hash, which keeps it consistent with equals.
        result = prime * result + ((this.prefix == null) ? 0 : this.prefix.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The runtime classes must match exactly, so two different subclasses with the same prefix
        // are never equal.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        ACloudDirectory<?> other = (ACloudDirectory<?>) obj;
        if (this.prefix == null) {
            if (other.prefix != null) {
                return false;
            }
        } else if (!this.prefix.equals(other.prefix)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();

        b.append(getClass().getSimpleName());
        b.append(" [prefix=");
        b.append(this.prefix);
        b.append("]");

        return b.toString();
    }

}
