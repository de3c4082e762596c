package com.selsaren.msg.csv.impl;

import com.selsaren.msg.csv.IFileInfo;

/**
 * Abstract implementation of {@link IFileInfo} for an entry of a compressed file.
 * 
 *
 * @param <I>
 *            the type of identifier
 * @param <E>
 *            the type of the entry of the enclosing file in the compressed file.
 */
public abstract class ACompressedEntryFileInfo<I, E> implements IFileInfo<I> {

	/**
	 * The enclosing file info
	 */
	protected final IFileInfo<I> enclosingFileInfo;

	/** The entry */
	protected final E entry;

	/**
	 * Constructor
	 * 
	 * @param enclosingFileInfo
	 *            the enclosing file
	 * @param entry
	 *            the entry
	 */
	protected ACompressedEntryFileInfo(final IFileInfo<I> enclosingFileInfo, final E entry) {
		this.enclosingFileInfo = enclosingFileInfo;
		this.entry = entry;
	}

	@Override
	public FileType getFileType() {
		return FileType.COMPRESSED_ENTRY;
	}

	@Override
	public I getIdentifier() {
		return this.enclosingFileInfo.getIdentifier();
	}

	@Override
	public String getFullName() {
		// Example: enclosing name "archive.zip" and entry name "a.csv" give "archive.zip[a.csv]".
		return this.enclosingFileInfo.getFullName() + "[" + getName() + "]";
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " {entry = " + this.enclosingFileInfo.getFullName() + ", file = " + getName() + "}";
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		// Exact class comparison keeps equals symmetric between different subclasses wrapping the
		// same entry.
		if (obj == null || this.getClass() != obj.getClass()) {
			return false;
		} else {
			final ACompressedEntryFileInfo<?, ?> other = (ACompressedEntryFileInfo<?, ?>) obj;
			if (!this.enclosingFileInfo.equals(other.enclosingFileInfo)) {
				return false;
			}
			if (!this.entry.equals(other.entry)) {
				return false;
			}
			return true;
		}
	}

	@Override
	public int hashCode() {
		// Only the identifier is hashed, not the full enclosing info, which stays consistent with
		// equals because equal enclosing infos are assumed to have equal identifiers.
		return getIdentifier().hashCode() + 31 * this.entry.hashCode();
	}

}
