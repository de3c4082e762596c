/*
 * Column calculator that outputs the line's index within its file as a Long, under a configurable
 * column name.
 */
package com.selsaren.msg.csv.translator.impl;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.csv.ILineReader;

/**
 * Extracts the index in its file of the input line.
 */
public class LineIndexCalculator implements IColumnCalculator<ILineReader> {

	protected final String columnName;

	/**
	 * Column name used by the no-argument constructor.
	 */
	public static final String LINE_INDEX = "LineIndex";
	
	public LineIndexCalculator() {
		this.columnName = LINE_INDEX; // Default value
	}
	
	public LineIndexCalculator(String columnName) {
		this.columnName = columnName;
	}

	@Override
	public Long compute(IColumnCalculationContext<ILineReader> context) {
		return context.getContext().getLineIndex();
	}

	@Override
	public String getColumnName() {
		return columnName;
	}
}
