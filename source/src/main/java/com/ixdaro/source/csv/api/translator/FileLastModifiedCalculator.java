package com.ixdaro.source.csv.api.translator;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.csv.api.ILineReader;

/**
 * Calculates the date at which the file was last modified.
 *
 * @see AColumnarTranslator
 * @see ILineReader
 */
public final class FileLastModifiedCalculator implements IColumnCalculator<ILineReader> {

	private final String columnName;

	/** Constructor with default column name (FILELASTMODIFIED). */
	public FileLastModifiedCalculator() {
		this.columnName = "FILELASTMODIFIED";
	}

	/**
	 * Constructor
	 *
	 * @param columnName the name of the column to be added/replaced to the model.
	 */
	public FileLastModifiedCalculator(final String columnName) {
		this.columnName = columnName;
	}

	@Override
	public Long compute(final IColumnCalculationContext<ILineReader> context) {
		return context.getContext().getCurrentFile().getLastModifiedTime();
	}

	@Override
	public String getColumnName() {
		return columnName;
	}
}
