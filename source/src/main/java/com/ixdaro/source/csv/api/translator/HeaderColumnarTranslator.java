package com.ixdaro.source.csv.api.translator;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.csv.api.CsvColumnParser;
import com.ixdaro.source.csv.api.IColumnarTranslator;
import com.ixdaro.source.csv.api.ILineReader;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.ArrayList;
import java.util.List;

/**
 * A header translator with a defined set of column configuration. Some calculators are translating
 * the source file informations and an underlying translator is executed on the rest of the line
 * described.
 *
 * <p>The configuration respects the following pattern:
 *
 * <ul>
 *   <li>At first, the list of column names.
 *   <li>At second, the list of column types.
 *   <li>At third, the list of default values if defaultValuesEnabled.
 * </ul>
 *
 * @param <T> the type of objects returned by the translator
 */
public final class HeaderColumnarTranslator<T> extends AHeaderTranslator<T> {


	private String[] columnNames;
	private String[] columnTypes;
	private String[] columnDefaultValues;

	/**
	 * Whether the header contains a third line with the default values of the columns.
	 */
	private final boolean defaultValuesEnabled;
	/**
	 * Default constructor.
	 *
	 * @deprecated since 6.1.1, use {@link #HeaderColumnarTranslator(IColumnarTranslator)}
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public HeaderColumnarTranslator() {
		this(null);
	}

	/**
	 * Constructor with the underlying translator on the remaining file content below the header.
	 *
	 * @param underlying
	 */
	public HeaderColumnarTranslator(final IColumnarTranslator<T> underlying) {
		this(underlying, false);
	}

	/**
	 * Constructor with the underlying translator on the remaining file content below the header and a
	 * parameter on the columns configuration.
	 *
	 * @param underlying
	 * @param defaultValuesEnabled
	 */
	public HeaderColumnarTranslator(
			final IColumnarTranslator<T> underlying, final boolean defaultValuesEnabled) {
		super(underlying);
		this.defaultValuesEnabled = defaultValuesEnabled;
	}

	/**
	 * Constructor with the underlying translator on the remaining file content below the header and a
	 * parameter on the columns configuration. A max wait time is also defined.
	 *
	 * @param underlying
	 * @param defaultValuesEnabled
	 * @param maxWaitHeaderTime
	 */
	public HeaderColumnarTranslator(
			final IColumnarTranslator<T> underlying,
			final boolean defaultValuesEnabled,
			final int maxWaitHeaderTime) {
		super(underlying, maxWaitHeaderTime);
		this.defaultValuesEnabled = defaultValuesEnabled;
	}

	/**
	 * Configure the column properties by defining the list of calculators and the underlying fields.
	 *
	 * @param line
	 * @return true is the configuration has been processed.
	 */
	@Override
	public boolean configure(final ILineReader line) {

		if (defaultValuesEnabled) {
			switch ((int) line.getLineIndex()) {
				case COLUMN_NAMES_IDX: {
					configureColumnNames(line);
					return true;
				}
				case COLUMN_TYPES_IDX: {
					configureColumnTypes(line);
					return true;
				}
				case COLUMN_DEF_IDX: {
					configureColumnDefaultValues(line);
					configureCalculators();
					return true;
				}
			}
		} else {
			switch ((int) line.getLineIndex()) {
				case COLUMN_NAMES_IDX: {
					configureColumnNames(line);
					return true;
				}
				case COLUMN_TYPES_IDX: {
					configureColumnTypes(line);
					configureCalculators();
					return true;
				}
			}
		}
		return false;
	}

	private void configureColumnNames(final ILineReader lineReader) {
		this.columnNames = lineReader.readAll();
	}

	private void configureColumnTypes(final ILineReader lineReader) {
		this.columnTypes = lineReader.readAll();
		if (this.columnTypes.length != this.columnNames.length) {
			throw new IxdaRoRuntimeException(
					"Wrong Header Configuration : Column order length is not the same as the column order type");
		}
	}

	private void configureColumnDefaultValues(final ILineReader lineReader) {
		this.columnDefaultValues = lineReader.readAll();
		if (this.columnDefaultValues.length != this.columnNames.length) {
			throw new IxdaRoRuntimeException(
					"Wrong Header Configuration : Column order length is not the same as the column order type");
		}
	}

	private void configureCalculators() {

		if (columnNames != null) {

			final List<IColumnCalculator<ILineReader>> calculators = new ArrayList<>();
			int c = 0;
			for (final String columnName : columnNames) {
				if (columnTypes == null && columnDefaultValues == null) {
					calculators.add(new CsvColumnParser(columnName, "string", c));
				} else if (columnTypes != null && columnDefaultValues == null) {
					final String columnType = columnTypes[c];
					calculators.add(new CsvColumnParser(columnName, columnType, c));
				} else if (columnTypes == null && columnDefaultValues != null) {
					final String defaultValue = columnDefaultValues[c];
					calculators.add(new CsvColumnParser(columnName, "string", c, defaultValue));
				} else {
					final String columnType = columnTypes[c];
					final String defaultValue = columnDefaultValues[c];
					calculators.add(new CsvColumnParser(columnName, columnType, c, defaultValue));
				}
				c++;
			}
			translator.setColumnCalculators(calculators);
		}
		isConfigured = true;
	}
}
