package com.ixdaro.msg.csv.reporting.anomaly.impl;

import com.ixdaro.msg.reporting.ICsvLineParsingAnomaly;

/**
 * {@link ICsvLineParsingAnomaly} subclass mapping a {@code #VALUE_PARSE} exception.
 *
 */
public class CsvParseValueError extends ACsvCharacterAnomaly {
	/** The column of the erroneous value. */
	protected final String columnName;
	/** The erroneous String representing the value we seek to parse. */
	protected final String sequence;
	/** A description of the expected type of the value. */
	protected final String expectedType;

	/**
	 * Constructor.
	 *
	 * @param line
	 *            The line (0-based) of the erroneous character.
	 * @param indexInLine
	 *            The position (0-based) of the erroneous character, relative to its line's start.
	 * @param columnName
	 *            The column of the erroneous value.
	 * @param sequence
	 *            The erroneous String representing the value we seek to parse.
	 * @param expectedType
	 *            A description of the expected type of the value.
	 */
	public CsvParseValueError(
			long line,
			int indexInLine,
			String columnName,
			CharSequence sequence,
			String expectedType) {
		// For vector elements the position given may be the vector start plus the element index.
		super(line, indexInLine);
		// The text is copied to a String at once, so later changes to a reused CharSequence buffer
		// do not alter the report; a null sequence throws here.
		this.sequence = sequence.toString();
		this.columnName = columnName;
		this.expectedType = expectedType;
	}

	@Override
	public CsvAnomalyTypeEnum getType() {
		return CsvAnomalyTypeEnum.VALUE_PARSE;
	}

	@Override
	public boolean isWarning() {
		return false;
	}

	@Override
	public String toString() {
		// The attempted text is printed between quotes exactly as received, including any
		// whitespace.
		return "Error parsing the value at line "
				+ line
				+ ", column "
				+ columnName
				+ ", attempted to parse \""
				+ sequence
				+ "\" as "
				+ expectedType
				+ ".";
	}

	/** Getter for {@link #columnName}. */
	public String getColumnName() {
		return columnName;
	}

	/** Getter for {@link #sequence}. */
	public String getSequence() {
		return sequence;
	}

	/** Getter for {@link #expectedType}. */
	public String getExpectedType() {
		return expectedType;
	}


}
