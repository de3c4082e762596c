package com.selsaren.msg.csv.translator.impl;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.csv.ILineReader;

/**
 * Extracts the full name of the input file containing a line.
 * 
 * The <i>full name</i> is generally the absolute path of the file
 * (i.e. path from root directory, as opposed to relative path). 
 * 
 * However, implementations of ICsvFile have the freedom to use 
 * whatever kind of name they deem most appropriate.
 */
public class FileFullNameCalculator implements IColumnCalculator<ILineReader> {

	/**
	 * Column name under which the file's full name is stored; defaults to "FILEPATH".
	 */
	protected final String columnName;

	public FileFullNameCalculator() {
		this.columnName = "FILEPATH"; // Default value
	}
	
	public FileFullNameCalculator(String columnName) {
		this.columnName = columnName;
	}

	@Override
	public String compute(IColumnCalculationContext<ILineReader> context) {
		// Value comes from the file the line belongs to, so it is the same for every line of a
		// file.
		return context.getContext().getCurrentFile().getFullName();
	}

	@Override
	public String getColumnName() {
		return columnName;
	}

}
