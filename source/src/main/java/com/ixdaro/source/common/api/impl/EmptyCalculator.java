package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IColumnCalculator;

/**
 * Calculator that does nothing.
 * <p>
 * Useful when defining a channel or {@link AColumnCalculatedTranslator} when
 * some (or all) columns already have received values and should not be processed.
 */
public final class EmptyCalculator<T> implements IColumnCalculator<T> {

	/**
	 * Name of the column this calculator does nothing.
	 */
	protected final String columnName;

	/**
	 * Creates an empty calculator.
	 *
	 * @param columnName name of the column this calculator does nothing
	 */
	public EmptyCalculator(String columnName) {
		this.columnName = columnName;
	}

	@Override
	public Void compute(IColumnCalculationContext<T> context) {
		// ColumnCalculationContext skips columns with this calculator in process and refuses to
		// compute them directly, so this null is never written by it.
		return null;
	}

	@Override
	public String getColumnName() {
		return this.columnName;
	}
}
