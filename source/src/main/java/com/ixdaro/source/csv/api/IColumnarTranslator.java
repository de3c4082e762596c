package com.ixdaro.source.csv.api;

import com.ixdaro.source.common.api.ITranslator;

import jakarta.annotation.Nullable;

import java.util.Map;

/**
 * A translator that gets its input from columns,
 * and supports the processing time headers check feature.
 *
 * @see ILineReader#getCurrentFile()
 *
 * @param <O> Type of the object to read
 */
@Deprecated(since = "6.1.1", forRemoval = true)
public interface IColumnarTranslator<O> extends ITranslator<ILineReader, O, ILineReader> {

  /**
   * The input is an ILineReader, whose getCurrentFile() tells an implementation which file the
   * line belongs to. This is what the header check relies on when a topic spans several files.
   */
  @Override
  O translate(ILineReader input);

  /**
   * Set a processing time check header carried by this translator.
   * <p>
   * When working with topics that encompass several {@link IFileInfo files},
   * ensuring that those {@link IFileInfo files} have the right structure is mandatory.
   * The surest way to be certain of that is to check the header upon reading each file
   * <p>
   * This method is used for that purpose: It enables the caller to ask the translator to perform that check
   * <p>
   * If this is left unset, no such verification is done.
   *
   * @param headerCheck the header to test using {@link ILineReader#equals(int, String)}, can be
   *                       {@code null}.
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  void setHeaderCheck(@Nullable String headerCheck);

  /**
   * Get the position of one column given its name.
   *
   * @param columnName the name of the column to get the position, can be {@code null}.
   * @return the position of that column, or {@code null} if no such column exists.
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  @Nullable
  Integer getColumnPosition(@Nullable String columnName);

  /**
   * @return the map from column name to the corresponding column index
   */
  @Override
  Map<String, Integer> getColumnIndexes();

}
