package com.ixdaro.msg.csv.reporting.anomaly.impl;

import com.ixdaro.msg.reporting.ICsvLineParsingAnomaly;

/**
 * {@link ICsvLineParsingAnomaly} subclass mapping an {@code #VECTOR_SIZE} exception.
 *
 */
public class CsvIllegalVectorSizeError extends ACsvCharacterAnomaly {
	/** The column of the erroneous value. */
	protected final String columnName;
	/** The expected dimension of the vector. */
	protected final int expectedSize;
	/** The observed dimension of the vector. */
	protected final int actualSize;

	/**
	 * Constructor.
	 *
	 * @param line
	 *            The line (0-based) of the erroneous data vector.
	 * @param indexInLine
	 *            The position (0-based) of the erroneous data vector, relative to its line's start.
	 * @param columnName
	 *            The column of the erroneous vector.
	 * @param expectedSize
	 *            The expected dimension of the vector.
	 * @param actualSize
	 *            The observed dimension of the vector.
	 */
	public CsvIllegalVectorSizeError(
			long line,
			int indexInLine,
			String columnName,
			int expectedSize,
			int actualSize) {
		// Here indexInLine holds the source field position of the vector, not a character offset.
		super(line, indexInLine);
		this.columnName = columnName;
		this.expectedSize = expectedSize;
		this.actualSize = actualSize;
	}

	@Override
	public CsvAnomalyTypeEnum getType() {
		return CsvAnomalyTypeEnum.VECTOR_SIZE;
	}

	@Override
	public boolean isWarning() {
		return false;
	}

	@Override
	public String toString() {
		// The line printed is the stored 0-based index, not a 1-based line number.
		return "Incorrect vector size at line " + line
				+ ", column "
				+ columnName
				+ ": Expected a vector of size "
				+ expectedSize
				+ ", but the vector is of size "
				+ actualSize;
	}

	/** Getter for {@link #columnName}. */
	public String getColumnName() {
		return columnName;
	}

	/** Getter for {@link #expectedSize}. */
	public int getExpectedSize() {
		return expectedSize;
	}

	/** Getter for {@link #actualSize}. */
	public int getActualSize() {
		return actualSize;
	}
}
