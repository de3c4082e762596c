package com.ixdaro.source.csv.internal.reporting.anomaly;

import com.ixdaro.source.csv.api.report.ICsvAnomaly;

import lombok.Getter;

/**
 * Anomaly thrown when a parsed line had more columns than expected.
 *
 *
 */
public class CsvTooManyColumnsAnomaly extends ACsvAnomaly {

  /**
   * Number of expected columns from the header of the file.
   */
  @Getter
  protected int expectedColumns;

  /**
   * Number of parsed columns in the line.
   */
  @Getter
  protected int parsedColumns;

  /**
   * Specify whether the configuration specified to merely log a warning for this error.
   */
  protected final boolean isWarning;

  public CsvTooManyColumnsAnomaly(final int line, final int expectedColumns, final int parsedColumns, final boolean isWarning) {
    super(line);
    this.expectedColumns = expectedColumns;
    this.parsedColumns = parsedColumns;
    this.isWarning = isWarning;
  }

  @Override
  public String toString() {
    return "Line " + this.line + " has " + this.parsedColumns + " columns but " + this.expectedColumns + " are expected";
  }

  @Override
  public ICsvAnomaly.CsvAnomalyTypeEnum getType() {
    return ICsvAnomaly.CsvAnomalyTypeEnum.TOO_MANY_COLUMNS;
  }

  @Override
  public boolean isWarning() {
    return this.isWarning;
  }

}
