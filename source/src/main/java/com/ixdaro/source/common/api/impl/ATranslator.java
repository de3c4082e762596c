package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.ITranslator;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base translator: the tuple column of each name and the calculators that compute the columns,
 * with one calculation context per thread.
 *
 * @param <I> input type
 * @param <O> output type
 * @param <C> context type of the column calculators
 */
public abstract class ATranslator<I, O, C> implements ITranslator<I, O, C> {

	/** The index of each column in the tuple. */
	protected Map<String, Integer> columnIndex = new HashMap<>();

	/** The calculators, one per tuple column. */
	protected IColumnCalculator<C>[] columnCalculators;

	/** The calculation context of each thread. */
	protected ThreadLocal<ColumnCalculationContext<C>> calculationContext;

	/** Constructor for translators that set their calculators later. */
	protected ATranslator() {}

	/**
	 * @param columnCalculators the calculators, one per tuple column, in the tuple's order
	 */
	protected ATranslator(final List<IColumnCalculator<C>> columnCalculators) {
		setColumnCalculators(columnCalculators);
	}

	@Override
	public Map<String, Integer> getColumnIndexes() {
		return columnIndex;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setColumnCalculators(final List<IColumnCalculator<C>> calculators) {
		this.columnCalculators = calculators.toArray(new IColumnCalculator[0]);
		this.columnIndex = new LinkedHashMap<>();
		for (int c = 0; c < this.columnCalculators.length; c++) {
			this.columnIndex.put(this.columnCalculators[c].getColumnName(), c);
		}
		this.calculationContext = ThreadLocal.withInitial(
				() -> new ColumnCalculationContext<>(this.columnCalculators, this.columnIndex));
	}
}
