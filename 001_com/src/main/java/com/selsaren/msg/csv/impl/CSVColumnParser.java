package com.selsaren.msg.csv.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.msg.csv.reporting.anomaly.impl.ACsvAnomaly;
import com.ixdaro.msg.reporting.ICsvFileParsingReport;
import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.IIndexedColumnCalculator;
import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.msg.csv.ILineReader;
import com.quartetfs.fwk.Registry;
import com.quartetfs.fwk.format.IParser;

/**
 * An implementation of {@link IColumnCalculator} that is using a {@link IParser Parser} to compute the column value
 * out of a {@link ILineReader}. This is also an implementation of {@link IIndexedColumnCalculator}.
 * 
 * 
 */
public class CSVColumnParser implements IColumnCalculator<ILineReader>, IIndexedColumnCalculator {

	/** Default value, used when the parser returns null */
	protected Object defaultValue;

	/** Field parser */
	public IParser<?> fieldParser;

	/** True if a default value exists */
	protected boolean hasDefaultValue = false;

	/** Field position */
	public int sourcePosition = -1;

	/** Column name */
	protected final String columnName;

	/**
	 * Build a CSVColumnParser
	 * 
	 * @param columnName
	 *            of the column
	 * @param columnType
	 *            of the column, the key of a registered {@link IParser} plugin value
	 */
	public CSVColumnParser(String columnName, String columnType) {
		this.columnName = columnName;

		// Set column type
		setColumnType(columnType);
	}

	/**
	 * Build a CSVColumnParser
	 * 
	 * @param columnName
	 *            of the column
	 * @param columnType
	 *            of the column, the key of a registered {@link IParser} plugin value
	 * @param sourcePosition
	 *            of the field for this column
	 */
	public CSVColumnParser(String columnName, String columnType, int sourcePosition) {
		this.columnName = columnName;

		// Set column type
		setColumnType(columnType);

		// Set field position in CSV file
		setSourcePosition(sourcePosition);
	}

	/**
	 * Build a CSVColumnParser
	 * 
	 * @param columnName
	 *            of the column
	 * @param parser
	 *            a field parser
	 */
	public CSVColumnParser(String columnName, IParser<?> parser) {
		this.columnName = columnName;
		this.fieldParser = parser;
	}

	/**
	 * Build a CSVColumnParser
	 * 
	 * @param columnName
	 *            of the column
	 * @param parser
	 *            a field parser
	 * @param sourcePosition
	 *            of the field for this column
	 */
	public CSVColumnParser(String columnName, IParser<?> parser, int sourcePosition) {
		this.columnName = columnName;
		this.fieldParser = parser;

		// Set field position in CSV file
		setSourcePosition(sourcePosition);
	}

	/**
	 * Build a CSVColumnParser
	 * 
	 * @param columnName
	 *            of the column
	 * @param columnType
	 *            of the column, the key of a registered {@link IParser} plugin value
	 * @param sourcePosition
	 *            of the field for this column
	 * @param defaultValue
	 *            used if the parser returns null otherwise
	 */
	public CSVColumnParser(String columnName, String columnType, int sourcePosition, Object defaultValue) {
		this(columnName, columnType, sourcePosition);
		// Setting a default, even null, turns on hasDefaultValue, so a null default is then
		// returned explicitly.
		this.setDefaultValue(defaultValue);
	}

	@Override
	public int getSourcePosition() {
		return sourcePosition;
	}

	@Override
	public void setSourcePosition(int index) {
		sourcePosition = index;
	}

	/**
	 * Set the default value
	 * 
	 * @param defaultValue
	 *            returned when the parser returns null
	 */
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
		hasDefaultValue = true;
	}

	/**
	 * Set the parsing type returned by the parser of this column
	 * 
	 * @param type
	 *            parsing type, the key of a registered {@link IParser} plugin value
	 */
	public void setColumnType(String type) {
		// Retrieve the parser from the registry
		IParser<?> parser = (IParser<?>) Registry.getPlugin(IParser.class).valueOf(type);

		// Try to use lowercase if not resolved
		if (parser == null) {
			// The exact key is tried first and the lower-cased key only as a fallback, so "Double"
			// can resolve to a parser registered as "double".
			parser = (IParser<?>) Registry.getPlugin(IParser.class).valueOf(type.toLowerCase());
			if (parser == null) {
				throw new IxdaRoRuntimeException("The field parser plugin has no value registered for type {0}", type);
			}
		}

		fieldParser = parser;
	}

	@Override
	public Object compute(IColumnCalculationContext<ILineReader> context) {
		// Parse the text from the source
		final CharSequence text = context.getContext().readSequence(sourcePosition);
		try {
			final Object value = this.fieldParser.parse(text);
			// Without a default, a null parse result is returned as is; the default only replaces
			// null, never a parse failure.
			if ((null != value) || (false == hasDefaultValue)) {
				return value;
			} else {
				return defaultValue;
			}
		} catch (final Exception e) {
			// The anomaly is recorded before rethrowing so the report keeps the failure even if
			// the caller aborts the line.
			final ICsvFileParsingReport report = context.getContext().getParsingReport();
			if (report != null) {
				// Add an anomaly to the parsing report
				final int fieldPosition = this.computeFieldPosition(sourcePosition, context);
				report
						.registerAnomaly(ACsvAnomaly.createFromException(e, context.getContext().getLineIndex(), fieldPosition, columnName, text));
			}
			final IFileInfo<?> fileInfo = context.getContext().getCurrentFile();
			// re-throw an exception
			throw new IxdaRoRuntimeException(e, "Exception while translating column {0} with parser {1} in file {2}. Parsed text was \"{3}\"",
					columnName, fieldParser, fileInfo, text);
		}
	}

	/**
	 * Compute field position in a CSV file given the field index and a line reader context.
	 * 
	 * @param fieldIndex
	 *            Line field index.
	 * @param context
	 *            The column calculation context.
	 * @return Field position in a CSV file.
	 */
	private int computeFieldPosition(int fieldIndex, IColumnCalculationContext<ILineReader> context) {
		final ILineReader lineReader = context.getContext();
		// The result depends on the reader's current line, so this must be called while that line
		// is still being read.
		return lineReader.getFieldPosition(fieldIndex);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [name=" + this.columnName + ", position " + this.sourcePosition + "]";
	}

	@Override
	public String getColumnName() {
		return this.columnName;
	}
	
}
