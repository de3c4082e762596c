package com.ixdaro.source.csv.api.translator;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.csv.api.ILineReader;

/**
 * Calculates the file full name.
 *
 * @see AColumnarTranslator
 * @see ILineReader
 */
public final class FileFullNameCalculator implements IColumnCalculator<ILineReader> {

	private final String columnName;

	/** Constructor with default column name (FILEPATH). */
	public FileFullNameCalculator() {
		this.columnName = "FILEPATH";
	}

	/**
	 * Constructor
	 *
	 * @param columnName the name of the column to be added/replaced to the model.
	 */
	public FileFullNameCalculator(final String columnName) {
		this.columnName = columnName;
	}

	@Override
	public String compute(final IColumnCalculationContext<ILineReader> context) {
		return context.getContext().getCurrentFile().getFullName();
	}

	@Override
	public String getColumnName() {
		return columnName;
	}
}
