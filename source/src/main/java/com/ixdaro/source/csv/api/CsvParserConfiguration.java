package com.ixdaro.source.csv.api;

import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.csv.internal.parser.CsvParserConfigurationUtil;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * CSV configuration to be used when parsing files. Contains column count and schema, separator,
 * charset, etc. to be used by the CSV parser.
 */
public final class CsvParserConfiguration implements ICsvParserConfiguration, IFileParserConfiguration {

	/**
	 * Every LoggerSwitcher call in this class receives both of these loggers.
	 */
	private static final Logger OLD_LOGGER = Logger.getLogger(CsvParserConfiguration.class.getName());
	private static final Logger LOGGER = SourceLoggerConstants.CSV_LOGGER;
	/**
	 * Processing of quotes during CSV parsing, enabled by default.
	 */
	private boolean processQuotes = true;

	/**
	 * The charset used to parse a file.
	 */
	private Charset charset;

	/**
	 * {@link ICsvParserConfigPolicy} configuring the parser.
	 */
	private ICsvParserConfigPolicy policy;

	/**
	 * The number of skipped lines.
	 */
	private int numberSkippedLines;

	/**
	 * The number of columns to expect in a file.
	 */
	private int columnCount;

	/**
	 * {@code true} if extra columns should simply be ignored when parsing a row, {@code false} if
	 * the parser should fail on a row with more that {@link #columnCount} columns.
	 *
	 * @see #setAcceptOverflowingLines(boolean)
	 */
	private boolean acceptOverflowingLines;

	/**
	 * {@code true} for allowing incomplete lines in csvs, {@code false} to not allow them.
	 *
	 * @see #setAcceptIncompleteLines(boolean)
	 */
	private boolean acceptIncompleteLines;

	/**
	 * The value used to split the lines.
	 */
	private char separator;

	/**
	 * {@link Map} storing index (starting at 0) and corresponding column name.
	 */
	private Map<Integer, String> columns;

	/**
	 * Creates a new {@link CsvParserConfiguration} with unspecified column names and no column,
	 * a {@link NoRestrictionCsvParserConfigPolicy}, accepts incomplete lines and has a comma separator.
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public CsvParserConfiguration() {
		// Zero columns and a null column map, so validateColumns has nothing to check and
		// getColumns returns null.
		this(0);
	}

	/**
	 * Creates a new {@link CsvParserConfiguration} with the given number of columns and unspecified
	 * column names, accepts incomplete lines and has a comma separator.
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public CsvParserConfiguration(int columnCount) {
		// Argument order is charset, separator, count, acceptIncomplete, acceptOverflowing,
		// skipped lines, columns. Incomplete rows are accepted, overflowing rows are rejected and
		// no lines are skipped.
		this(Charset.defaultCharset(), ',', columnCount, true, false, 0, null);
	}

	/**
	 * Creates a new {@link CsvParserConfiguration} with the given column names, accepts incomplete
	 * lines and has a comma separator.
	 *
	 * @param columnNames the {@link List} of column names in the same order as in the csv files
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public CsvParserConfiguration(List<String> columnNames) {
		// The count is taken from the list before toMap runs. A null list therefore fails on
		// size() before any conversion happens.
		this(
				Charset.defaultCharset(),
				',',
				columnNames.size(),
				true,
				false,
				0,
				toMap(columnNames));
	}

	/**
	 * Creates a new {@link CsvParserConfiguration} with a known column mapping, accepts incomplete
	 * lines and has a comma separator.
	 *
	 * @param columnNames the {@link Map} of column names, where the {@link Integer} is the index
	 *     (starting at 0)
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public CsvParserConfiguration(Map<Integer, String> columnNames) {
		// The count is the map size, not the highest key plus one. For example, keys {0, 5} give a
		// column count of 2.
		this(Charset.defaultCharset(), ',', columnNames.size(), true, false, 0, columnNames);
	}

	/**
	 * Creates a new {@link CsvParserConfiguration} with a known column mapping and using a
	 * {@link NoRestrictionCsvParserConfigPolicy}.
	 *
	 * @param charset the {@link Charset} to be used when reading files
	 * @param separator the {@code char} separator to be used by the parser
	 * @param columnCount the number of columns per rows that is expected when parsing
	 * @param acceptIncompleteRows when {@code true}, the parser accepts rows with fewer columns than
	 *     the {@link ICsvParserConfiguration#getColumnCount() expected column count}
	 * @param acceptOverflowingRows when {@code true}, the parser accepts rows with more columns than
	 *     the {@link ICsvParserConfiguration#getColumnCount() expected column count}
	 * @param startLineIdx index (0-based) of the first line that should effectively be loaded
	 * @param columns the {@link Map} of column names, where the {@link Integer} is the index
	 *     (starting at 0)
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public CsvParserConfiguration(
			Charset charset,
			char separator,
			int columnCount,
			boolean acceptIncompleteRows,
			boolean acceptOverflowingRows,
			int startLineIdx,
			Map<Integer, String> columns
	) {
		// Public constructors always install a NoRestrictionCsvParserConfigPolicy unless a policy
		// is passed explicitly.
		this(
				charset,
				separator,
				columnCount,
				acceptIncompleteRows,
				acceptOverflowingRows,
				startLineIdx,
				new NoRestrictionCsvParserConfigPolicy(),
				columns);
	}

	/**
	 * Creates a new {@link CsvParserConfiguration} with a known column mapping.
	 *
	 * @param charset the {@link Charset} to be used when reading files
	 * @param separator the {@code char} separator to be used by the parser
	 * @param columnCount the number of columns per rows that is expected when parsing
	 * @param acceptIncompleteRows when {@code true}, the parser accepts rows with fewer columns than
	 *     the {@link ICsvParserConfiguration#getColumnCount() expected column count}
	 * @param acceptOverflowingRows when {@code true}, the parser accepts rows with more columns than
	 *     the {@link ICsvParserConfiguration#getColumnCount() expected column count}
	 * @param startLineIdx index (0-based) of the first line that should effectively be loaded
	 * @param policy the {@link ICsvParserConfigPolicy policy config} to apply on the parsing of the
	 *     files
	 * @param columns the {@link Map} of column names, where the {@link Integer} is the index
	 *     (starting at 0)
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public CsvParserConfiguration(
			Charset charset,
			char separator,
			int columnCount,
			boolean acceptIncompleteRows,
			boolean acceptOverflowingRows,
			int startLineIdx,
			ICsvParserConfigPolicy policy,
			Map<Integer, String> columns
	) {
		// Quote processing is always on through the public constructors. Only the builder or
		// setProcessQuotes can turn it off.
		this(
				charset,
				separator,
				columnCount,
				acceptIncompleteRows,
				acceptOverflowingRows,
				startLineIdx,
				policy,
				columns,
				true);
	}

	/**
	 * Shared by the public constructors and the builder. The column map is stored by reference, so
	 * later changes made by the caller show up here and are not validated again.
	 */
	private CsvParserConfiguration(
			Charset charset,
			char separator,
			int columnCount,
			boolean acceptIncompleteRows,
			boolean acceptOverflowingRows,
			int startLineIdx,
			ICsvParserConfigPolicy policy,
			Map<Integer, String> columns,
			boolean processQuotes
	) {
		this.charset = charset;
		this.numberSkippedLines = startLineIdx;
		this.processQuotes = processQuotes;
		this.columnCount = columnCount;
		this.acceptIncompleteLines = acceptIncompleteRows;
		this.acceptOverflowingLines = acceptOverflowingRows;
		this.separator = separator;
		this.policy = policy;
		// Runs before the map is stored, so an invalid map is never kept. The exception also stops
		// the object from reaching the caller.
		validateColumns(columns);
		this.columns = columns;
	}

	/**
	 * Delegates to the same utility the builder uses for column name lists.
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public static Map<Integer, String> toMap(final List<String> stringList) {
		return CsvParserConfigurationUtil.toMap(stringList);
	}

	@Override
	public Charset getCharset() {
		return this.charset;
	}

	@Override
	public char getSeparator() {
		return this.separator;
	}

	@Override
	public int getColumnCount() {
		return this.columnCount;
	}

	@Override
	public boolean getAcceptOverflowingLines() {
		return this.acceptOverflowingLines;
	}

	@Override
	public boolean getAcceptIncompleteLines() {
		return this.acceptIncompleteLines;
	}

	@Override
	public Map<Integer, String> getColumns() {
		// Returns the stored map itself. It is null when only a column count was configured.
		return this.columns;
	}

	@Override
	public void setColumnCount(int columnCount) {
		// Does not touch the column map, so the count and the map size can disagree after this
		// call.
		this.columnCount = columnCount;
	}

	@Override
	public void setSeparator(char separator) {
		this.separator = separator;
	}

	@Override
	public void setAcceptOverflowingLines(boolean acceptOverflowingLines) {
		this.acceptOverflowingLines = acceptOverflowingLines;
	}

	@Override
	public void setAcceptIncompleteLines(boolean accept) {
		this.acceptIncompleteLines = accept;
	}

	@Override
	public void setNumberSkippedLines(int startLineIdx) {
		this.numberSkippedLines = startLineIdx;
	}

	@Override
	public ICsvParserConfigPolicy getParserPolicy() {
		return this.policy;
	}

	@Override
	public void setParserPolicy(ICsvParserConfigPolicy policy) {
		this.policy = policy;
	}

	/**
	 * Clear the current column definition and sets a new one.
	 *
	 * @param columns A map from index columns to column names, where indices start at 0. Keys should be
	 *     unique non-negative integers
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public void setColumns(Map<Integer, String> columns) {
		// Same empty-name rule as the constructors. A null map clears the names without error.
		validateColumns(columns);
		this.columns = columns;
	}

	/**
	 * A null map is accepted. Positions in the message are 1-based and follow map iteration order:
	 * empty names at keys 0 and 3 are reported as "1,4".
	 */
	private static void validateColumns(final Map<Integer, String> columns) {
		if (columns != null && columns.containsValue("")) {
			final String emptyColumns = columns.entrySet().stream()
					.filter(e -> e.getValue().isEmpty())
					.map(e -> Integer.valueOf(e.getKey() + 1).toString())
					.collect(Collectors.joining(","));
			throw new IllegalArgumentException("An empty column name was detected at position(s) " + emptyColumns
					+ " of a file when configuring the CSV parser. Empty column names in the "
					+ CsvParserConfiguration.class.getSimpleName() + " are not allowed.");
		}
	}

	/**
	 * Enabling or disabling the processing of quotes during CSV parsing. When disabled, a quote is
	 * considered as a regular character.
	 *
	 * @param processQuotes {@code true} to enable the processing of quotes
	 */
	@Override
	public void setProcessQuotes(boolean processQuotes) {
		this.processQuotes = processQuotes;
	}

	/**
	 * Return whether quotes are processed during CSV parsing.
	 *
	 * @return {@code true} if quotes are processed
	 */
	@Override
	public boolean getProcessQuotes() {
		return this.processQuotes;
	}

	/**
	 * Returns the number of line that should be skipped.
	 *
	 * @return The number of lines to skip
	 */
	@Override
	public int getNumberSkippedLines() {
		return this.numberSkippedLines;
	}

	@Override
	public void setCharset(Charset charset) {
		this.charset = charset;
	}

	/**
	 * Set the charset used to parse the files associated to the source.
	 *
	 * @param charsetName The name of the charset to use
	 * @see CsvParserConfiguration#createCharset(String)
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public void setCharsetName(String charsetName) {
		// createCharset never returns null, so an unknown name silently switches to the default
		// charset (logged as a warning).
		final Charset charset = createCharset(charsetName);
		this.setCharset(charset);
	}

	/**
	 * Retrieves the charset to use to parse the file associated to this
	 * {@link CsvParserConfiguration#getCharset()}.
	 *
	 * @param charsetName The name of the charset to be returned.
	 * @return The {@link Charset} corresponding to the given name, or {@link Charset#defaultCharset()}
	 *     if the charsetName is set to {@code null} or is unknown.
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public Charset createCharset(final String charsetName) {
		// A null name maps straight to the default charset without logging.
		Charset charset = null;
		if (charsetName == null) {
			charset = Charset.defaultCharset();
		} else {
			// An unsupported or illegal name is caught here and logged at fine level together with
			// the exception.
			try {
				charset = Charset.forName(charsetName);
			} catch (final Exception e) {
				LoggerSwitcher.fine(
						OLD_LOGGER,
						LOGGER,
						() -> "Cannot find requested charset '" + charsetName + "'",
						e);
			}
		}
		// Reached only when the lookup failed. The warning lists every available charset before
		// falling back to the default.
		if (charset == null) {
			LoggerSwitcher.warning(
					OLD_LOGGER,
					LOGGER,
					() -> Charset.availableCharsets().toString());
			charset = Charset.defaultCharset();
		}
		return charset;
	}

	/**
	 * The policy is not copied. A configuration built from this builder always gets a
	 * NoRestrictionCsvParserConfigPolicy. The column count is copied as is, even if it differs
	 * from the map size.
	 */
	public CsvParserConfigurationBuilder toBuilder() {
		return new CsvParserConfigurationBuilder(this.columns, this.columnCount)
				.charset(this.charset)
				.separator(this.separator)
				.acceptOverflowingLines(this.acceptOverflowingLines)
				.acceptIncompleteLines(this.acceptIncompleteLines)
				.numberSkippedLines(this.numberSkippedLines)
				.processQuotes(this.processQuotes);
	}

	/**
	 * The first step must fix the column information: a count, a name list or an index mapping.
	 */
	public static CsvParserConfigurationBuilderExpectingColumnInfo builder() {
		return new CsvParserConfigurationBuilderExpectingColumnInfo();
	}

	/**
	 * An intermediate type, so the other options cannot be set before the column information is
	 * chosen.
	 */
	public static final class CsvParserConfigurationBuilderExpectingColumnInfo {

		private CsvParserConfigurationBuilderExpectingColumnInfo() {
			super();
		}

		public CsvParserConfigurationBuilder withColumnCount(final int columnCount) {
			return new CsvParserConfigurationBuilder(columnCount);
		}

		public CsvParserConfigurationBuilder withColumnNames(final List<String> columnNames) {
			return new CsvParserConfigurationBuilder(columnNames);
		}

		public CsvParserConfigurationBuilder withColumnNamesMapping(final Map<Integer, String> mapping) {
			return new CsvParserConfigurationBuilder(mapping);
		}
	}

	public static final class CsvParserConfigurationBuilder {

		/**
		 * Read once, when the builder class is initialized.
		 */
		public static final Charset DEFAULT_CHARSET = Charset.defaultCharset();
		public static final boolean DEFAULT_ACCEPT_OVERFLOWING_LINES = false;
		public static final boolean DEFAULT_ACCEPT_INCOMPLETE_LINES = true;
		public static final boolean DEFAULT_PROCESS_QUOTES = true;
		public static final char DEFAULT_SEPARATOR = ',';
		public static final int DEFAULT_LINES_SKIPPED = 0;

		/**
		 * {@link Map} storing index (starting at 0) and corresponding column name.
		 */
		private final Map<Integer, String> columns;
		private final int columnCount;
		private Charset charset = DEFAULT_CHARSET;
		private int startLineIndex = DEFAULT_LINES_SKIPPED;
		private boolean acceptOverflowingLines = DEFAULT_ACCEPT_OVERFLOWING_LINES;
		private boolean acceptIncompleteLines = DEFAULT_ACCEPT_INCOMPLETE_LINES;
		private char separator = DEFAULT_SEPARATOR;
		private boolean processQuotes = DEFAULT_PROCESS_QUOTES;

		private CsvParserConfigurationBuilder(Map<Integer, String> columnNames, int columnCount) {
			this.columnCount = columnCount;
			this.columns = columnNames;
		}

		private CsvParserConfigurationBuilder(int columnCount) {
			// A null map means only the number of columns is known, without names.
			this((Map<Integer, String>) null, columnCount);
		}

		private CsvParserConfigurationBuilder(List<String> columnNames) {
			this(CsvParserConfigurationUtil.toMap(columnNames));
		}

		private CsvParserConfigurationBuilder(Map<Integer, String> columnNames) {
			// The count comes from the map size, so a null map fails here with a
			// NullPointerException.
			this(columnNames, columnNames.size());
		}

		public CsvParserConfigurationBuilder charset(Charset charset) {
			this.charset = charset;
			return this;
		}

		public CsvParserConfigurationBuilder separator(char separator) {
			this.separator = separator;
			return this;
		}

		public CsvParserConfigurationBuilder acceptOverflowingLines(boolean acceptOverflowingLines) {
			this.acceptOverflowingLines = acceptOverflowingLines;
			return this;
		}

		public CsvParserConfigurationBuilder acceptIncompleteLines(boolean accept) {
			this.acceptIncompleteLines = accept;
			return this;
		}

		public CsvParserConfigurationBuilder numberSkippedLines(int startLineIdx) {
			this.startLineIndex = startLineIdx;
			return this;
		}

		public CsvParserConfigurationBuilder processQuotes(boolean processQuotes) {
			this.processQuotes = processQuotes;
			return this;
		}

		/**
		 * Always uses a NoRestrictionCsvParserConfigPolicy and applies the empty-column-name check
		 * through the private constructor.
		 */
		public CsvParserConfiguration build() {
			return new CsvParserConfiguration(
					this.charset,
					this.separator,
					this.columnCount,
					this.acceptIncompleteLines,
					this.acceptOverflowingLines,
					this.startLineIndex,
					new NoRestrictionCsvParserConfigPolicy(),
					this.columns,
					this.processQuotes);
		}
	}
}
