/*
 * Describes one tar archive entry, taking its name from the TarEntry and its modification time
 * from getTime() on the entry's mod time.
 */
package com.ixdaro.source.csv.internal.util.zip.tar;

import com.ixdaro.source.csv.api.IFileInfo;
import com.ixdaro.source.csv.internal.util.zip.ACompressedEntryFileInfo;

public class TarEntryFileInfo<I> extends ACompressedEntryFileInfo<I, TarEntry> {

  public TarEntryFileInfo(
      final IFileInfo<I> enclosingFileInfo, final TarEntry entry) {
    super(enclosingFileInfo, entry);
  }

  @Override
  public String getName() {
    return this.entry.getName();
  }

  @Override
  public Long getLastModifiedTime() {
    return this.entry.getModTime().getTime();
  }

}
