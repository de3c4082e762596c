package com.selsaren.msg.csv.translator;

/**
 * Specialized interface for translators of CSV data to tuples.
 */
public interface ITupleTranslator extends IColumnarTranslator<Object[]> {

}
