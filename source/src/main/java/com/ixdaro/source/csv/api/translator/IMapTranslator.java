package com.ixdaro.source.csv.api.translator;

import com.ixdaro.source.csv.api.IColumnarTranslator;
import com.ixdaro.tech.core.api.property.IMappedTuple;
import com.ixdaro.tech.core.api.property.IMappedTupleFactory;

/**
 * Translator that returns objects as {@link IMappedTuple}.
 *
 * @see IColumnarTranslator
 * @deprecated use {@link IColumnarTranslator} to map in columns values in a correct way, since 6.1.1
 */
@Deprecated(since = "6.1.1", forRemoval = true)
public interface IMapTranslator extends IColumnarTranslator<IMappedTuple> {

	/**
	 * Use this method to check which format for the translation is being used
	 *
	 * @return the {@link IMappedTupleFactory} in use
	 */
	IMappedTupleFactory getTupleFactory();
}
