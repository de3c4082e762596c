package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IColumnCalculator;

/**
 * Basic calculator that returns a constant value.
 */
public final class ConstantCalculator<ContextT> implements IColumnCalculator<ContextT> {

	/** Name of the column for which the calculation is done. */
	private final String columnName;
	/** Value returned by the calculator. */
	private Object constant;

	/**
	 * Creates a constant calculator with no constant value.
	 *
	 * @param columnName name of the column for which this calculator produces the value
	 */
	public ConstantCalculator(String columnName) {
		this(columnName, null);
	}

	/**
	 * Creates a constant calculator with a constant value.
	 *
	 * @param columnName name of the column for which this calculator produces the value
	 * @param constant   constant value returned
	 */
	public ConstantCalculator(String columnName, Object constant) {
		this.columnName = columnName;
		// A null constant is allowed, in which case the column computes to null.
		this.constant = constant;
	}

	/**
	 * Sets a constant value.
	 *
	 * @param constant constant value returned
	 */
	public void setConstant(Object constant) {
		// Later compute calls return the new value. No synchronization is done here.
		this.constant = constant;
	}

	/**
	 * Returns the constant value.
	 *
	 * @return constant value returned
	 */
	public Object getConstant() {
		return constant;
	}

	@Override
	public Object compute(IColumnCalculationContext<ContextT> context) {
		// The context is ignored, so this column never reads other columns.
		return constant;
	}

	@Override
	public String getColumnName() {
		return columnName;
	}

}
