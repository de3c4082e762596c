package com.ixdaro.source.csv.api.translator;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.csv.api.ILineReader;

/**
 * Calculates the file name.
 *
 * @see AColumnarTranslator
 * @see ILineReader
 */
public final class FileNameCalculator implements IColumnCalculator<ILineReader> {

	protected final String columnName;

	/** Constructor with default column name (FILENAME). */
	public FileNameCalculator() {
		this.columnName = "FILENAME";
	}

	/**
	 * Constructor
	 *
	 * @param columnName the name of the column to be added/replaced to the model.
	 */
	public FileNameCalculator(final String columnName) {
		this.columnName = columnName;
	}

	@Override
	public String compute(final IColumnCalculationContext<ILineReader> context) {
		return context.getContext().getCurrentFile().getName();
	}

	@Override
	public String getColumnName() {
		return columnName;
	}
}
