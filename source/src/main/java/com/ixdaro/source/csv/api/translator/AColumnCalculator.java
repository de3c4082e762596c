package com.ixdaro.source.csv.api.translator;

import com.ixdaro.source.common.api.IColumnCalculator;

/**
 * 
 *	Base class for value column calculators.
 *
 * @param <ContextT>	Type of the context that the calculator reads to compute values.
 */
public abstract class AColumnCalculator<ContextT> implements IColumnCalculator<ContextT> {

	/**
	 * Never null; the constructor rejects null.
	 */
	protected final String columnName;
	
	/**
	 * Throws NullPointerException when the column name is null.
	 */
	protected AColumnCalculator(String columnName) {
		if (columnName == null) {
			throw new NullPointerException("Column name should not be null.");
		}
		this.columnName = columnName;
	}
	
	@Override
	public String getColumnName() {
		return columnName;
	}
	
}
