package com.ixdaro.source.csv.api.translator;

import com.ixdaro.source.csv.api.IColumnarTranslator;

/**
 * Translator that returns objects as tuples.
 *
 * @see IColumnarTranslator
 */
public interface ITupleTranslator extends IColumnarTranslator<Object[]> {

}
