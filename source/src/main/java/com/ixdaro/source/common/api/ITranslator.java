package com.ixdaro.source.common.api;

import java.util.List;
import java.util.Map;

/**
 * Translates input data into an output.
 *
 * @param <I> type of data from which the translation is done
 * @param <O> type of the translation result
 * @param <CalcT> column calculation input type
 *
 */
public interface ITranslator<I, O, CalcT> {

	/**
	 * Returns the indexes of the columns, by column name.
	 *
	 * @return the indexes of the columns, by column name
	 */
	Map<String, Integer> getColumnIndexes();

	/**
	 * Translates the specified data.
	 *
	 * @param data data to translate
	 * @return the translation result
	 */
	O translate(I data);

	/**
	 * Set the column calculators that must be executed.
	 * 
	 * @param calculators list of {@link IColumnCalculator} to execute
	 */
	@Deprecated(forRemoval = true, since = "6.1.1")
	void setColumnCalculators(final List<IColumnCalculator<CalcT>> calculators);
}
