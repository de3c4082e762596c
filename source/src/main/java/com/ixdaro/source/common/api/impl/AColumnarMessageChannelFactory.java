package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.ISource;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Factory of the channels of a source whose entries are read column by column: each field of the
 * store is read from the source column of the same (formatted) name.
 *
 * @param <I> message identifier type
 * @param <E> message entry type
 */
public abstract class AColumnarMessageChannelFactory<I, E> extends AStoreMessageChannelFactory<I, E> {

	/** The source column name to index mapping of each topic and store. */
	protected final Map<TopicStore, TObjectIntMap<String>> sourceColumnsMap = new ConcurrentHashMap<>();

	/**
	 * @param source the source
	 * @param datastore the datastore
	 */
	protected AColumnarMessageChannelFactory(final ISource<I, E> source, final IDatastore datastore) {
		super(source, datastore);
	}

	/**
	 * @param topicStore the topic and the store
	 * @return the source column name to index mapping
	 */
	protected abstract TObjectIntMap<String> getSourceColumnMapping(TopicStore topicStore);

	/**
	 * @param topicStore the topic and the store
	 * @param columnName the field name
	 * @param position the index of the source column
	 * @return the calculator reading the field from the source column
	 */
	protected abstract IColumnCalculator<E> getDefaultColumnCalculator(TopicStore topicStore, String columnName, int position);

	/**
	 * @param columnName a field name
	 * @return the name of the source column of that field
	 */
	protected abstract String formatColumnName(String columnName);

	/**
	 * @param store a store
	 * @return the field name to index mapping of the store
	 */
	protected TObjectIntMap<String> getDatastoreColumnMapping(final String store) {
		final List<String> fields = getSchemaDescription().getTable(store).getFieldNames();
		final TObjectIntMap<String> mapping = new TObjectIntHashMap<>(fields.size(), 0.5f, -1);
		for (int f = 0; f < fields.size(); f++) {
			mapping.put(fields.get(f), f);
		}
		return mapping;
	}

	@Override
	protected IColumnCalculator<E> createColumnCalculator(final TopicStore topicStore, final String fieldName) {
		final TObjectIntMap<String> mapping = getSourceColumnMapping(topicStore);
		final String columnName = formatColumnName(fieldName);
		return mapping.containsKey(columnName)
				? getDefaultColumnCalculator(topicStore, fieldName, mapping.get(columnName))
				: new EmptyCalculator<>(fieldName);
	}
}
