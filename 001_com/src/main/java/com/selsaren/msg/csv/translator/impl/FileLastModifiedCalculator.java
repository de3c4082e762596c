package com.selsaren.msg.csv.translator.impl;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.csv.ILineReader;

/**
 * Extracts the last modified date of the input file containing a line.
 *
 */
public class FileLastModifiedCalculator implements IColumnCalculator<ILineReader> {

	/**
	 * Column name for the file's last modified time; defaults to "FILELASTMODIFIED".
	 */
	protected final String columnName;

	public FileLastModifiedCalculator() {
		this.columnName = "FILELASTMODIFIED"; // Default value
	}

	public FileLastModifiedCalculator(String columnName) {
		this.columnName = columnName;
	}

	@Override
	public Long compute(IColumnCalculationContext<ILineReader> context) {
		// Taken from the file of the current line, so it repeats on every line of that file.
		return context.getContext().getCurrentFile().getLastModifiedTime();
	}

	@Override
	public String getColumnName() {
		return columnName;
	}

}
