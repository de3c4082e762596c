package com.ixdaro.source.csv.api.translator;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.csv.api.ILineReader;

/**
 * Retrieves the current line index across all the files and returns it.
 */
public final class LineIndexCalculator implements IColumnCalculator<ILineReader> {

	private final String columnName;

	public static final String LINE_INDEX = "LineIndex";

	/** Constructor with default column name (LineIndex). */
	public LineIndexCalculator() {
		this.columnName = LINE_INDEX;
	}

	/**
	 * Constructor
	 *
	 * @param columnName the name of the column to be added/replaced to the model.
	 */
	public LineIndexCalculator(final String columnName) {
		this.columnName = columnName;
	}

	@Override
	public Long compute(final IColumnCalculationContext<ILineReader> context) {
		return context.getContext().getLineIndex();
	}

	@Override
	public String getColumnName() {
		return columnName;
	}
}
