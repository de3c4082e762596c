/*
 * Base for file infos that stand for one entry inside an archive file. The identifier comes from
 * the enclosing file, the type is always a compressed entry, and subclasses supply the entry's
 * name and time. Lombok builds equals and hashCode from the enclosing file and the entry.
 */
package com.ixdaro.source.csv.internal.util.zip;

import com.ixdaro.source.csv.api.IFileInfo;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public abstract class ACompressedEntryFileInfo<I, E> implements IFileInfo<I> {

  /** The enclosing file for this compressed entry. */
  protected final IFileInfo<I> enclosingFileInfo;
  /** The entry in the enclosing file that is matched by this file object. */
  protected final E entry;

  protected ACompressedEntryFileInfo(
      final IFileInfo<I> enclosingFileInfo, final E entry) {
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
    // With an enclosing file named data.zip and an entry a.csv, this gives data.zip[a.csv].
    return this.enclosingFileInfo.getFullName() + "[" + this.getName() + "]";
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + " {entry = " + this.enclosingFileInfo.getFullName() + ", file = " + this.getName()
        + "}";
  }
}
