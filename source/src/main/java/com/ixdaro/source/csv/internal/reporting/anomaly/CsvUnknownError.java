package com.ixdaro.source.csv.internal.reporting.anomaly;

import com.ixdaro.source.csv.api.report.ICsvAnomaly;

/**
 * Basic type of anomaly that can be thrown during the parsing of the file.
 *
 *
 */
public class CsvUnknownError extends ACsvAnomaly {

  protected String description;

  public CsvUnknownError(final long line, final Exception e) {
    super(line);
    this.description = e.toString();
  }

  @Override
  public String toString() {
    return this.description;
  }

  @Override
  public ICsvAnomaly.CsvAnomalyTypeEnum getType() {
    return ICsvAnomaly.CsvAnomalyTypeEnum.UNKNOWN;
  }

  @Override
  public boolean isWarning() {
    return false;
  }

}
