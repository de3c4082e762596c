/*
 * Describes one zip archive entry, whose name and modification time are read straight from the
 * ZipEntry.
 */
package com.ixdaro.source.csv.internal.util.zip;

import com.ixdaro.source.csv.api.IFileInfo;

import java.util.zip.ZipEntry;

public class ZipEntryFileInfo<I> extends ACompressedEntryFileInfo<I, ZipEntry> {

  public ZipEntryFileInfo(
      final IFileInfo<I> enclosingFileInfo, final ZipEntry entry) {
    super(enclosingFileInfo, entry);
  }

  @Override
  public String getName() {
    return this.entry.getName();
  }

  @Override
  public Long getLastModifiedTime() {
    // ZipEntry.getTime returns -1 when no time is recorded.
    return this.entry.getTime();
  }

}
