package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.ISource;
import com.ixdaro.source.common.api.ITranslator;

import java.util.List;

/**
 * Implementation of an {@link IStoreMessageChannelFactory} that creates chains that handle
 * POJOs.
 */
public final class PojoMessageChannelFactory extends ASimpleMessageChannelFactory<String, Object> {

	/**
	 * Constructor.
	 *
	 * @param source source given to the channels
	 * @param datastore datastore given to the channels
	 */
	public PojoMessageChannelFactory(final ISource<String, Object> source, final IDatastore datastore) {
		super(source, datastore);
	}

	/**
	 * Constructor.
	 *
	 * @param datastore datastore given to the channels
	 */
	public PojoMessageChannelFactory(final IDatastore datastore) {
		// No source is given here; null is passed to the parent.
		super(null, datastore);
	}

	@Override
	protected ITranslator<Object, Object[], Object> createTranslator(final List<IColumnCalculator<Object>> columnCalculators) {
		// The calculators are set after construction rather than through the list constructor.
		final PojoTuplizer pojoTuplizer = new PojoTuplizer();
		pojoTuplizer.setColumnCalculators(columnCalculators);
		return pojoTuplizer;
	}

	@Override
	protected IColumnCalculator<Object> getDefaultColumnCalculator(final String columnName) {
		// A column without an explicit calculator reads the POJO attribute that has the same name
		// as the column.
		return new PojoColumnCalculator(columnName);
	}
}
