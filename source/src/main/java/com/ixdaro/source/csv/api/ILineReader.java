package com.ixdaro.source.csv.api;

import com.ixdaro.source.csv.api.report.ICsvFileParsingReport;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.format.IParser;

/**
 * Representation of a line.
 * <p>
 * Gives access to the content of the columns of a file's line, under the shape of
 * {@link CharSequence}, {@link String} or parsed values.
 */
public interface ILineReader {

  /**
   * Return the current file used by this line reader when reading
   *
   * @return the current file being read by this value
   */
  IFileInfo<?> getCurrentFile();

  /**
   * @return the number of columns of the line.
   */
  int getColumnCount();

  /**
   * Get the field length of a given column.
   *
   * @param columnIndex column index (first column has index 0).
   *
   * @return -1 if the column index is invalid.
   */
  int getLength(int columnIndex);

  /**
   * Getter on the line index in the current file.
   *
   * @return The current line index (from 0 to n) for current file.
   */
  long getLineIndex();

  /**
   * Returns true if a given column contains the given String value.
   *
   * @param columnIndex column index (first column has index 0).
   * @param value       value
   *
   * @return true if the field at the column position is equal to the given value, false otherwise.
   */
  boolean equals(int columnIndex, String value);

  /**
   * Get the CSV field position of a given column index.
   *
   * @param columnIndex column index (first column has index 0).
   *
   * @return -1 if the column index is invalid.
   */
  int getFieldPosition(int columnIndex);

  /**
   * Reads the value of a column as a CharSequence.
   *
   * @param columnIndex index of the column (0 based).
   *
   * @return a CharSequence representing the content of the given column.
   */
  CharSequence readSequence(int columnIndex);
  
  /**
   * Reads the value of a column as a {@link String}.
   *
   * @param columnIndex index of the column (0 based).
   *
   * @return data in the respective column as a {@link String}
   */
  String read(int columnIndex);

  /**
   * Retrieve the content of all the columns.
   * 
   * @apiNote This method creates a {@link String} for every column. Consider using
   * {@link #read(int)} on the fetched columns.
   * @return data in the respective columns as a {@link String} array.
   */
  String[] readAll();

  /**
   * Translates the value of a column into an Integer. If the column is empty it returns null.
   *
   * @param columnIndex index of the column (0 based).
   *
   * @return the Integer corresponding to the value of the column.
   */
  Integer parseInteger(int columnIndex) throws NumberFormatException;

  /**
   * Translates the value of a column into an Short. If the column is empty it returns null.
   *
   * @param columnIndex index of the column (0 based).
   *
   * @return the Short corresponding to the value of the column.
   */
  Short parseShort(int columnIndex) throws NumberFormatException;

  /**
   * Translates the value of a column into a Long. If the column is empty it returns null.
   *
   * @param columnIndex index of the column (0 based).
   *
   * @return the Long corresponding to the value of the column.
   */
  Long parseLong(int columnIndex) throws NumberFormatException;

  /**
   * Translates the value of a column into an Double. If the column is empty it returns null.
   *
   * @param columnIndex index of the column (0 based).
   *
   * @return the Double corresponding to the value of the column.
   */
  Double parseDouble(int columnIndex) throws NumberFormatException;

  /**
   * Translates the value of a column into a Float. If the column is empty it returns null.
   *
   * @param columnIndex index of the column (0 based).
   *
   * @return the Float corresponding to the value of the column.
   */
  Float parseFloat(int columnIndex) throws NumberFormatException;

  /**
   * Translates the value of a column into an Instance of T if possible.
   *
   * @param <T>         the type of the output object.
   * @param columnIndex index of the column (0 based).
   * @param parser      parser to use on the column to get the value
   *
   * @return the value of the column as and instance of T, null if the column is empty.
   */
  <T> T parse(int columnIndex, IParser<T> parser) throws IxdaRoRuntimeException;

  /**
   * @return the parsing report so far for this line : reading and valid/exception lines stats.
   * <i><b>IMPORTANT: </b> The report can be <code>null</code> for some ILineReaders </i>
   */
  ICsvFileParsingReport getParsingReport();

}
