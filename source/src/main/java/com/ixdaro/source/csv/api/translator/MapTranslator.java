package com.ixdaro.source.csv.api.translator;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.csv.api.ILineReader;
import com.ixdaro.tech.core.api.property.IMappedTuple;
import com.ixdaro.tech.core.api.property.IMappedTupleFactory;
import com.ixdaro.tech.core.internal.property.impl.MappedTupleFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple translator that parses an input to a {@link IMappedTuple} using a set of calculators.
 *
 * @deprecated use {@link TupleTranslator}, since 6.1.1
 */
@Deprecated(since = "6.1.1", forRemoval = true)
public final class MapTranslator extends AColumnarTranslator<IMappedTuple>
		implements IMapTranslator {

	/** The current {@link IMappedTupleFactory} */
	private IMappedTupleFactory tupleFactory;

	/**
	 * Default constructor. No tuple factory is assigned.
	 *
	 * @deprecated since 6.1.1, use {@link #MapTranslator(IMappedTupleFactory)} or
	 *     {@link #MapTranslator(List)}.
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public MapTranslator() {
		this.tupleFactory = null;
	}

	/** Constructor with the tuple factory to use. */
	public MapTranslator(final IMappedTupleFactory tupleFactory) {
		super(List.of());
		this.tupleFactory = tupleFactory;
	}

	/**
	 * Constructor.
	 *
	 * @param columnCalculators The initial calculators.
	 */
	public MapTranslator(final List<IColumnCalculator<ILineReader>> columnCalculators) {
		super(columnCalculators);
		this.tupleFactory = createTupleFactory(getTupleSize(), this.columnCalculators);
	}

	@Override
	public IMappedTupleFactory getTupleFactory() {
		return tupleFactory;
	}

	/**
	 * @deprecated use {@link MapTranslator} to configure translator
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public void setTupleFactory(final IMappedTupleFactory tupleFactory) {
		this.tupleFactory = tupleFactory;
	}

	@Override
	public void setColumnCalculators(final List<IColumnCalculator<ILineReader>> calculators) {
		super.setColumnCalculators(calculators);
		this.tupleFactory = createTupleFactory(getTupleSize(), columnCalculators);
	}

	private static MappedTupleFactory createTupleFactory(
			final int tupleSize, final IColumnCalculator<ILineReader>[] columnCalculators) {
		final List<String> columnNames = new ArrayList<>(tupleSize);
		for (int c = 0; c < tupleSize; c++) {
			columnNames.add(columnCalculators[c].getColumnName());
		}
		return new MappedTupleFactory(columnNames);
	}

	@Override
	public IMappedTuple translate(final ILineReader reader) {
		if (reader != null) {
			final Object[] tuple = translateTuple(reader);
			return tuple == null ? null : tupleFactory.create(tuple);
		} else {
			return null;
		}
	}
}
