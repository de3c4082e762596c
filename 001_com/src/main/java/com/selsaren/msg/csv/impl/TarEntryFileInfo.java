package com.selsaren.msg.csv.impl;

import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.util.tar.impl.TarEntry;

/**
 * Tarball entry descriptor that provides information on a single entry from a Tarball archive.
 * <p>
 * Example: "data.tar/20200405/sub1/UUU-20200405.csv" would match the entry "sub1/UUU-20200405.csv".
 * 
 * @param <I> Filename identifier type. Can be for example a {@link String name} or a {@link Path path}.
 */
 public class TarEntryFileInfo<I> extends ACompressedEntryFileInfo<I, TarEntry> {

 	/**
 	 * Constructor.
 	 * 
 	 * @param enclosingFileInfo The file info containing this Tarball entry.
 	 * @param entry             The Tarball entry.
 	 */
 	public TarEntryFileInfo(final IFileInfo<I> enclosingFileInfo, final TarEntry entry) {
		super(enclosingFileInfo, entry);
	}

	/**
	 * The name is the path inside the archive, without the enclosing archive's name.
	 */
	@Override
	public String getName() {
		return entry.getName();
	}

	/**
	 * The modification time is taken from the tar entry and returned in milliseconds through
	 * getTime.
	 */
	@Override
	public Long getLastModifiedTime() {
		return entry.getModTime().getTime();
	}

}
