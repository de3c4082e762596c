/*
 * Describes one field that failed to convert to its expected type. ACsvAnomaly.createFromException
 * builds it for FORMAT, DATE_FORMAT and VECTOR_FORMAT failures, and it always counts as an error.
 */
package com.ixdaro.source.csv.internal.reporting.anomaly;

import com.ixdaro.source.csv.api.report.ICsvAnomaly;

import lombok.Getter;

/**
 * Anomaly thrown when a value could not be parsed as expected.
 *
 *
 */
@Getter
public class CsvParseValueError extends ACsvCharacterAnomaly {

  protected final String columnName;

  protected final String sequence;

  protected final String expectedType;

  public CsvParseValueError(final long lineIndex, final int columnIndex,
                            final String columnName,
                            final CharSequence sequence, final String expectedType
  ) {
    // For a VECTOR_FORMAT failure the index is already offset by the element's place in the
    // vector: column position 4 with element 2 gives 6.
    super(lineIndex, columnIndex);
    // The text is copied into a String at once, so later changes to a mutable sequence do not
    // alter it; a null sequence throws here.
    this.sequence = sequence.toString();
    this.columnName = columnName;
    this.expectedType = expectedType;

  }

  @Override
  public ICsvAnomaly.CsvAnomalyTypeEnum getType() {
    return ICsvAnomaly.CsvAnomalyTypeEnum.VALUE_PARSE;
  }

  @Override
  public boolean isWarning() {
    return false;
  }

  @Override
  public String toString() {
    return "Error parsing the value at line " + super.line +
            ", column " + this.columnName + ", attempted to parse \""
            + this.sequence + "\" as " + this.expectedType + ".";
  }

}
