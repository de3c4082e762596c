package com.ixdaro.source.csv.internal.reporting.anomaly;

import com.ixdaro.source.csv.api.report.ICsvAnomaly;
import com.ixdaro.tech.core.api.exceptions.IxdaRoParsingException;

import lombok.Getter;

/**
 * Abstract anomaly linked to a line.
 *
 *
 */
@Getter
public abstract class ACsvAnomaly implements ICsvAnomaly {

  /**
   * Line on which the error was detected.
   */
  protected final long line;

  /**
   * Create an {@link ACsvAnomaly generic CSV anomaly} from an {@link Exception}.
   *
   * @param e the exception that was encountered.
   * @param lineNumber the lineNumber on which the exception occurred.
   * @return the corresponding anomaly.
   */
  public static ICsvAnomaly createFromException(
          final Exception e,
          final long lineNumber,
          final int sourcePosition,
          final String columnName,
          final CharSequence value) {
    final ICsvAnomaly anomaly;
    if (e instanceof IxdaRoParsingException parsingException) {
      anomaly = switch (parsingException.getType()) {
        case FORMAT, DATE_FORMAT ->
                new CsvParseValueError(
                        lineNumber,
                        sourcePosition,
                        columnName,
                        value,
                        (String) parsingException.getAnnotations()[0]);
        case VECTOR_FORMAT -> {
          // Index of the fail relative to the vector that was passed as a sequence.
          final int indexInVector = (int) parsingException.getAnnotations()[1];
          final String fieldInVector = (String) parsingException.getAnnotations()[2];
          yield new CsvParseValueError(
                  lineNumber,
                  sourcePosition + indexInVector,
                  columnName,
                  fieldInVector,
                  (String) parsingException.getAnnotations()[0]);
        }
        case VECTOR_SIZE -> {
          final int expectedSize = (int) parsingException.getAnnotations()[0];
          final int actual = (int) parsingException.getAnnotations()[1];
          yield new CsvIllegalVectorSizeError(
                  lineNumber,
                  sourcePosition,
                  columnName,
                  expectedSize,
                  actual);
        }
        default -> new CsvUnknownError(lineNumber, e);
      };

    } else {
      anomaly = new CsvUnknownError(lineNumber, e);
    }
    return anomaly;
  }

  public ACsvAnomaly(long line) {
    this.line = line;
  }

}
