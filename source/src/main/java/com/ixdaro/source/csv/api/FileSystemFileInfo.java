package com.ixdaro.source.csv.api;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;

/**
 * Implementation of the {@link IFileInfo} interface for files of the local file system.
 *
 * @see ICsvTopic
 */
public final class FileSystemFileInfo implements IFileInfo<Path> {

  /**
   * The abstract path representing the file.
   */
  private final @Nonnull Path path;

  /**
   * The file attributes if needed.
   */
  private final @Nonnull BasicFileAttributes attributes;

  /**
   * The file name excluding the parent directories path.
   */
  private final @Nonnull String simpleName;

  /**
   * The full file name, i.e., path of the parent directories and the file name.
   */
  private final @Nonnull String fullName;
  /**
   * This is in epoch milliseconds, fixed at construction. Later changes on disk are not reflected.
   */
  private final @Nonnull Long lastModifiedTime;

  private final @Nonnull FileType fileType;

  /**
   * Constructor of the file info.
   *
   * @param file abstract path that represents the file.
   *
   * @throws IOException IO exception.
   */
  public FileSystemFileInfo(final @Nonnull Path file) throws IOException {
    // The attributes are read once, here. A missing or unreadable file fails construction with
    // IOException.
    this.attributes = Files.readAttributes(file, BasicFileAttributes.class);
    this.path = file;
    // A root path has no file name, so getFileName() returns null and this line throws
    // NullPointerException.
    this.simpleName = file.getFileName().toString();
    this.fullName = file.toString();
    this.lastModifiedTime = this.attributes.lastModifiedTime().toMillis();
    // The type comes from the simple name's suffix. Example: "a.tar.gz" gives TGZ.
    this.fileType = computeFileType(simpleName);
  }

  /**
   * Constructor of the file info.
   *
   * @param file              abstract path that represents the file.
   * @param attributes        attributes of the file (size, creation date, etc.)
   * @param simpleName        file name without containing directory
   * @param fullName          `file` string representation
   * @param lastModifiedTime  last modification time in millis
   */
  public FileSystemFileInfo(
      final @Nonnull Path file,
      final @Nonnull BasicFileAttributes attributes,
      final @Nonnull String simpleName,
      final @Nonnull String fullName,
      final @Nonnull Long lastModifiedTime
  )
      throws IOException {
    // Nothing is read from disk. The caller must keep the path, names and time consistent with one
    // another.
    this.attributes = attributes;
    this.path = file;
    this.simpleName = simpleName;
    this.fullName = fullName;
    this.lastModifiedTime = lastModifiedTime;
    this.fileType = computeFileType(simpleName);
  }


  @Override
  public @Nonnull Path getIdentifier() {
    return this.path;
  }

  @Override
  public @Nonnull String getName() {
    return this.simpleName;
  }

  @Override
  public @Nonnull String getFullName() {
    return this.fullName;
  }


  @Override
  public @Nonnull Long getLastModifiedTime() {
    return this.lastModifiedTime;
  }

  @Override
  public @Nonnull FileType getFileType() {
    return this.fileType;
  }

  /**
   * Getter on the file attributes.
   *
   * @return the basic files attributes from {@link BasicFileAttributes}.
   */
  public @Nonnull BasicFileAttributes getFileAttributes() {
    return this.attributes;
  }

  @Override
  public boolean equals(final @Nullable Object obj) {
    // Equality and hashCode depend on the path alone. Two infos for one path with different
    // modification times are equal.
    if (obj == this) {
      // self check
      return true;
    } else if ((obj == null) || (getClass() != obj.getClass())) {
      // null and type check
      return false;
    } else {
      // attribute check
      return this.path.equals(((FileSystemFileInfo) obj).path);
    }
  }

  @Override
  public int hashCode() {
    return this.path.hashCode();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName()
        + " [fullName="
        + this.getFullName()
        + ", lastModifiedTime="
        + new Date(this.lastModifiedTime)
        + "]";
  }

}
