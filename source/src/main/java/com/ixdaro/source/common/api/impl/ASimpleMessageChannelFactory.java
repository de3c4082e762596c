package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.ISource;

/**
 * Factory of the channels whose fields are each computed by a default calculator from the field's
 * name.
 *
 * @param <I> message identifier type
 * @param <E> message entry type
 */
public abstract class ASimpleMessageChannelFactory<I, E> extends AStoreMessageChannelFactory<I, E> {

	/**
	 * @param source the source, may be null
	 * @param datastore the datastore
	 */
	protected ASimpleMessageChannelFactory(final ISource<I, E> source, final IDatastore datastore) {
		super(source, datastore);
	}

	/**
	 * @param columnName the field name
	 * @return the calculator of the field
	 */
	protected abstract IColumnCalculator<E> getDefaultColumnCalculator(String columnName);

	@Override
	protected IColumnCalculator<E> createColumnCalculator(final TopicStore topicStore, final String fieldName) {
		return getDefaultColumnCalculator(fieldName);
	}
}
