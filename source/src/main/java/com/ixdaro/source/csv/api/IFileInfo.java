package com.ixdaro.source.csv.api;

import jakarta.annotation.Nonnull;

/**
 * Representation of a file in computer readable format.
 *
 * <p>The goal of this interface is to wrap a file information to push it in topic and extract the
 * content of the file.
 *
 * @param <I> The type of the identifier of the file.
 */
public interface IFileInfo<I> {

  /**
   * Name of the field containing the File path and name
   **/
  String FILENAME = "FILENAME";

  /**
   * Name of the field containing the File path
   **/
  String FILEPATH = "FILEPATH";

  /**
   * Name of the field containing the File last modified
   **/
  String FILELASTMODIFIED = "FILELASTMODIFIED";

  /**
   * Suffix of compressed file.
   **/
  String TGZ_SUFFIX = ".tar.gz";

  /**
   * Suffix of compressed file.
   **/
  String ZIP_SUFFIX = ".zip";

  /**
   * Suffix of compressed file.
   **/
  String GZIP_SUFFIX = ".gz";

  /**
   * Type of a file.
   **/
  enum FileType { ZIP, TGZ, GZIP, FLAT, COMPRESSED_ENTRY }

  /**
   * @return identifier of accessing the file.
   */
  @Nonnull
  I getIdentifier();

  /**
   * Getter on the complete name of the file, including the containing directory.
   *
   * <p>That is the complete filename of the file, including the directory path.
   *
   * @return The complete name of the file.
   */
  @Nonnull
  String getFullName();

  /**
   * Getter on the name of the file excluding the containing directory.
   *
   * <p>That is the file's name and its extension (if exists).
   *
   * @return The short name of the file, excluding the containing directory.
   */
  @Nonnull
  String getName();

  /**
   * Getter on file type. Based on suffixes.
   *
   * @return The file type.
   */
  @Nonnull
  FileType getFileType();

  /**
   * Getter on last modification time.
   *
   * @return The last modification time in milliseconds.
   */
  @Nonnull
  Long getLastModifiedTime();

  /**
   * Computes the file type from the suffix of a file name or file path.
   *
   * @param fileName the name of the file (Not the small name, the name + extension).
   * @return the type of file as an enum.
   */
  default FileType computeFileType(String fileName) {
    // ".tar.gz" is tested before ".gz" because it also ends in ".gz". "a.tar.gz" gives TGZ, not
    // GZIP. The test is case-sensitive, so "A.ZIP" gives FLAT. COMPRESSED_ENTRY is never returned
    // here.
    if (fileName.endsWith(TGZ_SUFFIX)) {
      return FileType.TGZ;
    } else if (fileName.endsWith(ZIP_SUFFIX)) {
      return FileType.ZIP;
    } else if (fileName.endsWith(GZIP_SUFFIX)) {
      return FileType.GZIP;
    } else {
      return FileType.FLAT;
    }
  }

}
