package com.ixdaro.source.csv.internal.util.zip.tar;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the entries of a tar archive: after {@link #getNextEntry()}, the stream reads the data of
 * that entry.
 */
public class TarInputStream extends FilterInputStream {

	/**
	 * @param in the tar archive
	 */
	public TarInputStream(final InputStream in) {
		super(new TarArchiveInputStream(in));
	}

	/**
	 * @return the next entry, null at the end of the archive
	 * @throws IOException on read failure
	 */
	public TarEntry getNextEntry() throws IOException {
		final TarArchiveEntry entry = ((TarArchiveInputStream) in).getNextEntry();
		return entry == null ? null : new TarEntry(entry);
	}

	/**
	 * Skips what is left of the current entry.
	 *
	 * @throws IOException on read failure
	 */
	public void closeEntry() throws IOException {
		in.skip(Long.MAX_VALUE);
	}
}
