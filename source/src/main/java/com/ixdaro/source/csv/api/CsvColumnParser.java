package com.ixdaro.source.csv.api;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.IIndexedColumnCalculator;
import com.ixdaro.source.csv.internal.reporting.CsvFileParsingReport;
import com.ixdaro.source.csv.internal.reporting.anomaly.ACsvAnomaly;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.format.IParser;
import com.ixdaro.tech.core.api.registry.Registry;

/**
 * Specialized {@link IColumnCalculator} for CSV sources.
 *
 */
public class CsvColumnParser
		implements
		IColumnCalculator<ILineReader>, IIndexedColumnCalculator {
	/**
	 * Name of the column
	 */
	protected final String columnName;

	/**
	 * Whether a default value has been set
	 */
	protected boolean hasDefaultValue = false;
	/**
	 * Default value
	 */
	protected Object defaultValue;
	/**
	 * Position of the column in the file
	 */
	public int sourcePosition = -1;
	/**
	 * Field parser for this column
	 */
	public IParser<?> fieldParser;

	/**
	 * Constructor
	 *
	 * @param columnName
	 *            Name of the column
	 * @param columnType
	 *            Type of column
	 */
	public CsvColumnParser(String columnName, String columnType) {
		this.columnName = columnName;
		this.setColumnType(columnType);
	}

	/**
	 * Constructor
	 *
	 * @param columnName
	 *            Name of the column
	 * @param columnType
	 *            Type of column
	 * @param sourcePosition
	 *            Position of the column in the file
	 */
	public CsvColumnParser(
			String columnName,
			String columnType,
			int sourcePosition) {
		this.columnName = columnName;
		this.setColumnType(columnType);
		this.setSourcePosition(sourcePosition);
	}

	/**
	 * Constructor allowing to set a custom {@link IParser}.
	 *
	 * @param columnName
	 *            Name of the column
	 * @param parser
	 *            {@link IParser}
	 */
	public CsvColumnParser(String columnName, IParser<?> parser) {
		this.columnName = columnName;
		this.fieldParser = parser;
	}

	/**
	 * Constructor allowing to set a custom {@link IParser}.
	 *
	 * @param columnName
	 *            Name of the column
	 * @param parser
	 *            {@link IParser}
	 */
	public CsvColumnParser(String columnName, IParser<?> parser, int sourcePosition) {
		this.columnName = columnName;
		this.fieldParser = parser;
		this.setSourcePosition(sourcePosition);
	}

	/**
	 * Constructor
	 *
	 * @param columnName
	 *            Name of the column
	 * @param columnType
	 *            Type of column
	 * @param sourcePosition
	 *            Position of the column in the file
	 * @param defaultValue
	 *            Default value to use when the parser returns null
	 */
	public CsvColumnParser(
			String columnName,
			String columnType,
			int sourcePosition,
			Object defaultValue) {
		this(columnName, columnType, sourcePosition);
		this.setDefaultValue(defaultValue);
	}

	@Override
	public int getSourcePosition() {
		return this.sourcePosition;
	}

	@Override
	public void setSourcePosition(int index) {
		this.sourcePosition = index;
	}

	/**
	 * Sets the default value.
	 *
	 * @param defaultValue
	 *            Default value
	 */
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
		hasDefaultValue = true;
	}

	/**
	 * Sets the column type.
	 *
	 * @param type
	 *            Type of column data
	 */
	public void setColumnType(String type) {
		IParser<?> parser = Registry.getPlugin(IParser.class).valueOf(type);

		if (parser == null) {
			parser = Registry.getPlugin(IParser.class).valueOf(type.toLowerCase());

			if (parser == null) {
				throw new IxdaRoRuntimeException(
						"The field parser plugin has no value registered for type {0}",
						type);
			}
		}

		this.fieldParser = parser;
	}

	@Override
	public Object compute(IColumnCalculationContext<ILineReader> context) {
		CharSequence text = context.getContext().readSequence(this.sourcePosition);
		try {
			Object parsed = this.fieldParser.parse(text);
			// If the parser returns null and a default value has been set, use it.
			if (null != parsed || !this.hasDefaultValue) {
				return parsed;
			} else {
				return this.defaultValue;
			}
		} catch (Exception e) {
			final CsvFileParsingReport report = (CsvFileParsingReport) context.getContext().getParsingReport();
			if (report != null) {
				final int fieldPosition =  this.computeFieldPosition(this.sourcePosition,context);
				report
						.registerAnomaly(
								ACsvAnomaly.createFromException(e, context.getContext().getLineIndex(), fieldPosition, this.columnName, text));
			}

			IFileInfo<?> fileInfo = context.getContext().getCurrentFile();
			throw new IxdaRoRuntimeException(
					e,
					"Exception while translating column {0} with parser {1} in file {2}. Parsed text was \"{3}\"",
					this.columnName,
					this.fieldParser,
					fileInfo,
					text);
		}

	}

	/**
	 * Compute the position of the field (if column was an array for instance.) in the raw csv record, eg before splitting it.
	 * @param fieldIndex fieldIndex
	 * @param context context
	 * @return position
	 */
	private int computeFieldPosition(int fieldIndex, IColumnCalculationContext<ILineReader> context){
		final ILineReader lineReader = context.getContext();
        return lineReader.getFieldPosition(fieldIndex);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName());
		builder.append(" [");
		builder.append("name=");
		builder.append(this.columnName);
		builder.append(", ");
		builder.append("position ");
		builder.append(this.sourcePosition);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public String getColumnName() {
		return this.columnName;
	}

}
