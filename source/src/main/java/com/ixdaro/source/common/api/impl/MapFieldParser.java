package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Map;

/**
 * Column calculator that retrieves the value stored in a {@link Map}
 * under a certain column name.
 *
 *
 * @param <K> type of the map keys
 * @param <V> type of the map values
 */
public final class MapFieldParser<K, V> implements IColumnCalculator<Map<K, V>> {

	/** The column name */
	private final String columnName;

	/**
	 * Constructor for {@link MapFieldParser}.
	 *
	 * @param columnName name of the field whose value is retrieved
	 */
	public MapFieldParser(final String columnName) {
		this.columnName = columnName;
	}

	@Override
	public Object compute(final IColumnCalculationContext<Map<K, V>> context) {
		// A missing key and a key mapped to null are treated the same, and both throw. Null values
		// cannot be published through this calculator.
		final Object res = context.getContext().get(this.columnName);
		if (res == null) {
			throw new IxdaRoRuntimeException("Could not retrieve value for field : " + this.columnName);
		}
		return res;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " [name=" + columnName + "]";
	}

	@Override
	public String getColumnName() {
		return columnName;
	}

}
