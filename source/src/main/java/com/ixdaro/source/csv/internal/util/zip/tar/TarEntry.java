package com.ixdaro.source.csv.internal.util.zip.tar;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

import java.util.Date;

/**
 * An entry of a tar archive read by a {@link TarInputStream}.
 */
public class TarEntry {

	private final TarArchiveEntry entry;

	TarEntry(final TarArchiveEntry entry) {
		this.entry = entry;
	}

	public String getName() {
		return entry.getName();
	}

	public boolean isDirectory() {
		return entry.isDirectory();
	}

	public Date getModTime() {
		return entry.getModTime();
	}
}
