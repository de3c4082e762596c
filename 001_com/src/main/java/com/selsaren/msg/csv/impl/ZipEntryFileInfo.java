package com.selsaren.msg.csv.impl;

import com.selsaren.msg.csv.IFileInfo;

import java.io.IOException;
import java.util.zip.ZipEntry;

/**
 * Zipball entry descriptor that provides information on a single entry from a Zipball archive.
 * <p>
 * Example: "data.zip/201662505/sub1/UUU-20200405.csv" would match the entry "sub1/UUU-20200405.csv".
 * 
 * @param <I> Filename identifier type. Can be for example a {@link String name} or a {@link Path path}.
 */
 public class ZipEntryFileInfo<I> extends ACompressedEntryFileInfo<I, ZipEntry> {

 	/**
 	 * Constructor.
 	 * 
 	 * @param enclosingFileInfo The file info referencing the Zipball in which to find this
 	 *                          {@link ZipEntry}.
 	 * @param zipEntry          The entry from the Zipball to represent.
 	 * @throws IOException If the superclass constructor fails.
 	 */
 	public ZipEntryFileInfo(final IFileInfo<I> enclosingFileInfo, final ZipEntry zipEntry) throws IOException {
		super(enclosingFileInfo, zipEntry);
	}

	/**
	 * The name is the entry path within the zip, not including the zip file itself.
	 */
	@Override
	public String getName() {
		return entry.getName();
	}

	/**
	 * ZipEntry.getTime is -1 when the entry carries no time, and that value is returned as is.
	 */
	@Override
	public Long getLastModifiedTime() {
		return entry.getTime();
	}

}
