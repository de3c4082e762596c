package com.ixdaro.source.csv.api.translator;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.csv.api.ILineReader;

import java.util.List;

/**
 * Simple implementation of an {@link IColumnarTranslator} translator that translates objects into a
 * tuple of columns.
 */
public final class TupleTranslator extends AColumnarTranslator<Object[]> implements ITupleTranslator {

	/**
	 * Default constructor.
	 *
	 * @deprecated since 6.1.1, use {@link #TupleTranslator(List)}.
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public TupleTranslator() {
		super();
	}

	/**
	 * Constructor.
	 *
	 * @param columnCalculators The calculators configuration of the translator
	 */
	public TupleTranslator(final List<IColumnCalculator<ILineReader>> columnCalculators) {
		super(columnCalculators);
	}

	/**
	 * Constructor.
	 *
	 * @param columnCalculators The calculators configuration of the translator
	 * @param headerCheck optional parameter which is a String value used to detect and skip the
	 *     header if the parameter is used and the header will be skipped if the current line is equal
	 *     to the headerCheck and the result of the translation will be null.
	 */
	public TupleTranslator(
			final List<IColumnCalculator<ILineReader>> columnCalculators, final String headerCheck) {
		super(columnCalculators, headerCheck);
	}

	/**
	 * Constructor.
	 *
	 * @param headerCheck optional parameter which is a String value used to detect and skip the
	 *     header if the parameter is used and the header will be skipped if the current line is equal
	 *     to the headerCheck and the result of the translation will be null.
	 */
	public TupleTranslator(final String headerCheck) {
		super(headerCheck);
	}

	@Override
	public Object[] translate(final ILineReader reader) {
		return translateTuple(reader);
	}
}
