package com.ixdaro.msg.csv.reporting.anomaly.impl;

/**
 * Anomaly type for incorrect numbers of columns.
 *
 */
public class CsvTooManyColumnsAnomaly extends ACsvAnomaly {
	/** The expected number of columns. */
	protected int expectedColumns;
	/** The observed number of columns. */
	protected int parsedColumns;
	/** A flag indicating if this anomaly is a warning or a blocking error. */
	protected final boolean isWarning;

	/**
	 * Constructor.
	 *
	 * @param line
	 *            The index of the erroneous line.
	 * @param expectedColumns
	 *            The expected number of columns.
	 * @param parsedColumns
	 *            The observed number of columns.
	 * @param isWarning
	 *            A flag indicating if this anomaly is a warning or a blocking error.
	 */
	public CsvTooManyColumnsAnomaly(
			int line,
			int expectedColumns,
			int parsedColumns,
			boolean isWarning) {
		// The line comes in as an int and is widened to the long line index of the base class.
		super(line);
		this.expectedColumns = expectedColumns;
		this.parsedColumns = parsedColumns;
		// Whether extra columns block parsing is decided by the caller, not by this class.
		this.isWarning = isWarning;
	}

	@Override
	public String toString() {
		return "Line "
				+ line
				+ " has "
				+ parsedColumns
				+ " columns but "
				+ expectedColumns
				+ " are expected";
	}

	@Override
	public CsvAnomalyTypeEnum getType() {
		return CsvAnomalyTypeEnum.TOO_MANY_COLUMNS;
	}

	@Override
	public boolean isWarning() {
		return isWarning;
	}

	/** Getter for {@link #expectedColumns}. */
	public int getExpectedColumns() {
		return expectedColumns;
	}

	/** Getter for {@link #parsedColumns}. */
	public int getParsedColumns() {
		return parsedColumns;
	}

}
