package com.ixdaro.source.csv.internal.reporting.anomaly;

import lombok.Getter;

/**
 * Abstract anomaly linked to a character of a line.
 *
 *
 */
@Getter
public abstract class ACsvCharacterAnomaly extends ACsvAnomaly implements
        ICsvLineParsingAnomaly {

  /**
   * Character in {@link #line} on which the error was detected.
   */
  protected final int indexInLine;

  protected ACsvCharacterAnomaly(final long line, final int indexInLine) {
    super(line);
    this.indexInLine = indexInLine;
  }

}
