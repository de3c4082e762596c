/*
 * Builds the parts that turn CSV lines from an ICsvSource into datastore tuples: a TupleTranslator
 * over per-column calculators, the column-name-to-index mapping for each topic and store pair, and
 * default CsvColumnParser instances. The mapping comes from the source's declared format for the
 * topic, or falls back to the datastore's own column layout, and is cached in sourceColumnsMap. A
 * default calculator takes its parser from the schema field's parser plugin key.
 */
package com.ixdaro.source.csv.api;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.ITranslator;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.common.api.impl.AColumnarMessageChannelFactory;
import com.ixdaro.source.common.api.impl.AStoreMessageChannelFactory;
import com.ixdaro.source.csv.api.translator.TupleTranslator;
import com.ixdaro.tech.core.api.format.IParser;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.trove.impl.QObjectIntMap;

import gnu.trove.map.TObjectIntMap;

import java.util.List;
import java.util.Map;

/**
 *  {@link AColumnarMessageChannelFactory Message channel factory} designed to transform atoms from
 *	several kind of {@link ICsvSource}(s) with the given {@link IDatastore}
 *
 */
public class CsvMessageChannelFactory<I> extends AColumnarMessageChannelFactory<IFileInfo<I>, ILineReader> {

	/**
	 * @param source
	 *            {@link ICsvSource}
	 * @param datastore
	 *            {@link IDatastore}
	 */
	public CsvMessageChannelFactory(final ICsvSource<I> source, final IDatastore datastore) {
		super(source, datastore);
	}

	@Override
	protected ITranslator<ILineReader, Object[], ILineReader> createTranslator(
			final List<IColumnCalculator<ILineReader>> columnCalculators) {
		return new TupleTranslator(columnCalculators);
	}

	@Override
	protected TObjectIntMap<String> getSourceColumnMapping(final AStoreMessageChannelFactory.TopicStore topicStore) {
		// A cached mapping is reused as is; only a missing entry triggers the lookup below.
		TObjectIntMap<String> mapping = this.sourceColumnsMap.get(topicStore);

		if (mapping == null) {
			final ICsvSource<I> src = (ICsvSource<I>) this.source;
			final Map<Integer, String> sourceMap = src.getColumnsMapping(topicStore.getTopic());

			if (sourceMap != null) {
				// Turns the source's index-to-name map into the name-to-index map this method
				// returns.
				mapping = QObjectIntMap.intStringMaptoTObjectIntMap(sourceMap, -1);
			} else {
				LoggerSwitcher.warning(
						this.logger,
						SourceLoggerConstants.CSV_LOGGER,
						() -> "Source "
								+ src.getName()
								+ " does not declare its format (column names <-> indexes mapping) for topic "
								+ topicStore.getTopic()
								+ ". Mapping will be guessed to be the same as what is declared in the datastore for store "
								+ topicStore.getStore());
				// The fallback assumes the CSV columns appear in the same order as the store's
				// fields.
				mapping = this.getDatastoreColumnMapping(topicStore.getStore());
			}

			// The guessed mapping is cached too, so the lookup and the warning run only on the
			// first request for each pair.
			this.sourceColumnsMap.put(topicStore, mapping);
		}

		return mapping;
	}

	/**
	 * This method allows the creation, from a given topic and column name,
	 * of a default {@link IColumnCalculator}
	 *
	 * @param topicStore   {@link AStoreMessageChannelFactory.TopicStore}
	 * @param columnName   Field name
	 * @param position     Default position
	 * @return {@link CsvColumnParser}
	 */
	@Override
	protected CsvColumnParser getDefaultColumnCalculator(
			final AStoreMessageChannelFactory.TopicStore topicStore,
			final String columnName,
			final int position) {
		// The parser is chosen by the store field's declared parser plugin key, not by a column
		// type name.
		final String parserPluginKey = this
				.getSchemaDescription()
				.getTable(topicStore.getStore())
				.getField(columnName)
				.getParserPluginKey();
		final IParser<?> parser =
				Registry.getPluginValue(IParser.class, parserPluginKey);
		return getDefaultColumnCalculator(columnName, position, parser);
	}

	private CsvColumnParser getDefaultColumnCalculator(
			final String columnName,
			final int position,
			final IParser<?> parser) {
		// The parser constructor skips the registry lookup by type name and sets no default value,
		// so a null parse result stays null.
		final CsvColumnParser columnParser = new CsvColumnParser(columnName, parser);
		columnParser.setSourcePosition(position);
		return columnParser;
	}

	@Override
	protected String formatColumnName(final String columnName) {
		// Names pass through unchanged, so CSV column names must match the store field names
		// exactly.
		return columnName;
	}
}
