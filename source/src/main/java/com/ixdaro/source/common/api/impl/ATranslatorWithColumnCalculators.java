package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IColumnCalculator;

import java.util.List;

/**
 * Translator whose tuple columns are computed by its column calculators.
 *
 * @param <I> input type
 * @param <O> output type
 * @param <C> context type of the column calculators
 */
public abstract class ATranslatorWithColumnCalculators<I, O, C> extends ATranslator<I, O, C> {

	/** Constructor for translators that set their calculators later. */
	protected ATranslatorWithColumnCalculators() {}

	/**
	 * @param columnCalculators the calculators, one per tuple column, in the tuple's order
	 */
	protected ATranslatorWithColumnCalculators(final List<IColumnCalculator<C>> columnCalculators) {
		super(columnCalculators);
	}
}
