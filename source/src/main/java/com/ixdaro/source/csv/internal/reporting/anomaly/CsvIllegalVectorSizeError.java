/*
 * Describes a vector value whose element count differs from the expected one.
 * ACsvAnomaly.createFromException builds it for VECTOR_SIZE failures, taking the expected and
 * actual sizes from the exception's first two annotations. It is never a warning, so registering
 * it makes CsvFileParsingReport.isParsingSuccessful return false.
 */
package com.ixdaro.source.csv.internal.reporting.anomaly;

import com.ixdaro.source.csv.api.report.ICsvAnomaly;

import lombok.Getter;

/**
 * Anomaly reported when a vector does not have the expected size.
 *
 *
 */
@Getter
public class CsvIllegalVectorSizeError extends ACsvCharacterAnomaly {

  protected final String columnName;

  protected final int expectedSize;

  protected final int actualSize;

  public CsvIllegalVectorSizeError(
          final long lineIndex, final int columnIndex,
          final String columnName, final int expectedSize, final int actualSize
  ) {
    // The column index becomes the parent's indexInLine, which is the position returned by
    // getIndexInLine.
    super(lineIndex, columnIndex);
    this.columnName = columnName;
    this.expectedSize = expectedSize;
    this.actualSize = actualSize;
  }

  @Override
  public ICsvAnomaly.CsvAnomalyTypeEnum getType() {
    return ICsvAnomaly.CsvAnomalyTypeEnum.VECTOR_SIZE;
  }

  @Override
  public boolean isWarning() {
    return false;
  }

  @Override
  public String toString() {
    return "Incorrect vector size at line " + super.line + ", column " + this.columnName
            + ": Expected a vector of size " + this.expectedSize + ", but the vector is of size "
            + this.actualSize;
  }

}
