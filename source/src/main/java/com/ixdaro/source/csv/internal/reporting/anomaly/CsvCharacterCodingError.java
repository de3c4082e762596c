package com.ixdaro.source.csv.internal.reporting.anomaly;

import com.ixdaro.source.csv.api.report.ICsvAnomaly;

import java.nio.charset.CharacterCodingException;

/**
 * Special anomaly linked to an anterior {@link CharacterCodingException} in the input stream.
 *
 * <p>
 * Such an error may occur when the specified {@link java.nio.charset.Charset} is configured to react on a decoding error.
 *
 *
 */
public class CsvCharacterCodingError extends ACsvAnomaly {

  /**
   * Description of the exception.
   *
   * @see CharacterCodingException#toString()
   */
  public final String description;

  /**
   * Exception that was triggered.
   *
   */
  public final CharacterCodingException rootCause;

  @SuppressWarnings({ "java:S1216", "removal" })
  public CsvCharacterCodingError(final CharacterCodingException e) {
    super(-1);
    this.rootCause = e;
    this.description = e.toString();
  }

  @Override
  public ICsvAnomaly.CsvAnomalyTypeEnum getType() {
    return ICsvAnomaly.CsvAnomalyTypeEnum.CHARACTER_DECODING;
  }

  @Override
  public boolean isWarning() {
    return false;
  }

  @Override
  public String toString() {
    return "Error while decoding a character of an input file. Underlying cause :" + this.description;
  }
}
