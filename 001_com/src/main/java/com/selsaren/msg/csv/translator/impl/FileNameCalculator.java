package com.selsaren.msg.csv.translator.impl;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.csv.ILineReader;

/**
 * Extracts the name of the input file containing a line.
 * 
 * The <i>name</i> is generally the standard concisest form of a name, 
 * which is often how problems with the file are addressed by users,
 * for instance (e.g. in errors and logs).
 * 
 * However, implemmentations of ICsvFile have the freedom to use 
 * whatever kind of name they deem most appropriate.
 *
 */
public class FileNameCalculator implements IColumnCalculator<ILineReader> {

	/**
	 * Column name under which the file name is stored; defaults to "FILENAME".
	 */
	protected final String columnName;

	public FileNameCalculator() {
		this.columnName = "FILENAME"; // Default value
	}

	public FileNameCalculator(String columnName) {
		this.columnName = columnName;
	}

	@Override
	public String compute(IColumnCalculationContext<ILineReader> context) {
		// Uses the short name rather than the full name, so files with the same name in different
		// places give the same value.
		return context.getContext().getCurrentFile().getName();
	}

	@Override
	public String getColumnName() {
		return columnName;
	}
}
