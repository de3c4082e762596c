package com.selsaren.msg.csv.translator;

import com.quartetfs.fwk.util.IMappedTuple;
import com.quartetfs.fwk.util.IMappedTupleFactory;

/**
 * Specialized interface for translators of CSV data to maps representing tuples.
 */
public interface IMapTranslator extends IColumnarTranslator<IMappedTuple> {

	/**
	 * Factory used to build mapped tuples keyed by column name.
	 */
	IMappedTupleFactory getTupleFactory();

}
