package com.ixdaro.msg.csv.reporting.anomaly.impl;

import com.ixdaro.msg.reporting.ICsvAnomaly;

/**
 * {@link ICsvAnomaly} subclass to map errors whose concrete anomaly subclass could not be
 * determined.
 *
 */
public class CsvUnknownError extends ACsvAnomaly {
	/** Description of the cause of the error. */
	protected String description;

	/**
	 * Constructor.
	 *
	 * @param line
	 *            The line (0-based) of the erroneous line.
	 * @param e
	 *            The root error.
	 */
	public CsvUnknownError(long line, Exception e) {
		super(line);
		// Only the exception's text is kept, not the exception itself, so the stack trace is lost.
		this.description = e.toString();
	}

	@Override
	public String toString() {
		return description;
	}

	@Override
	public CsvAnomalyTypeEnum getType() {
		return CsvAnomalyTypeEnum.UNKNOWN;
	}

	@Override
	public boolean isWarning() {
		return false;
	}

}
