package com.selsaren.msg.csv.translator.impl;

import com.selsaren.msg.csv.ILineReader;
import com.selsaren.msg.csv.translator.ITupleTranslator;

/**
 * Translator of CSV data to native arrays of objects
 */
public class TupleTranslator extends AColumnarTranslator<Object[]> implements ITupleTranslator  {

	/**
	 * Returns the raw array; null for a null line, a header line or a swallowed error.
	 */
	@Override
	public Object[] translate(ILineReader line) {
		return translateTuple(line);
	}
}
