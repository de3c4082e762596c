package com.selsaren.msg.csv.translator;

import com.selsaren.msg.csv.ILineReader;

/**
 * Wraps another columnar translator and builds its column calculators from the header lines of the
 * input.
 */
public interface IHeaderTranslator<T> extends IColumnarTranslator<T> {

	/**
	 * Create columnCalculators for the translator
	 */
	boolean configure(ILineReader line);

	/**
	 * Check if the header had been configured
	 * @return isConfigured
	 */
	boolean isConfigured(ILineReader line);

	/**
	 * Set the translator
	 */
	void setTranslator(IColumnarTranslator<T> translator);

}
