/*
 * Declares translators that turn one CSV line into an output object, with a header-check setting
 * and column-position lookup by name.
 */
package com.selsaren.msg.csv.translator;

import com.selsaren.msg.ITranslator;
import com.selsaren.msg.csv.ILineReader;

import java.util.Map;

public interface IColumnarTranslator<O> extends ITranslator<ILineReader, O, ILineReader> {

	@Override
	O translate(ILineReader line);
	
	void setHeaderCheck(String headerCheck);
	
	Integer getColumnPosition(String columnName);

	@Override
	Map<String, Integer> getColumnIndexes();
	
}
