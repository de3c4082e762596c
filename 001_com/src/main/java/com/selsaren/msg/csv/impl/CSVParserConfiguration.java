package com.selsaren.msg.csv.impl;

import com.selsaren.msg.csv.ICSVParserConfiguration;
import com.selsaren.msg.csv.policy.ICsvParserConfigPolicy;
import com.selsaren.msg.csv.policy.impl.NoRestrictionCsvParserConfigPolicy;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Basic implementation of the {@link ICSVParserConfiguration}.
 */
public class CSVParserConfiguration extends FileParserConfiguration implements ICSVParserConfiguration {

	/** The number of expected columns */
	protected int columnCount;

	/**
	 * A flag indicating whether lines with more entries than columns must be
	 * accepted or not
	 */
	protected boolean acceptOverflowingLines;

	/**
	 * A flag indicating whether lines with less entries than columns must be
	 * accepted or not
	 */
	protected boolean acceptIncompleteLines;

	/**
	 * The column separator. Default: ','. For tab-delimited files, see
	 * {@link #CSVParserConfiguration(Charset, char, int, boolean, boolean, int, Map)}
	 */
	protected char separator;

	/** Column headers to apply to the parsed entries (optional) */
	protected Map<Integer, String> columns;

	/**
	 * Quote handling is on unless a caller turns it off through setProcessQuotes; no constructor
	 * changes it.
	 */
	protected boolean processQuotes = true;

	/**
	 * Every constructor sets a policy; the seven-argument ones use a
	 * NoRestrictionCsvParserConfigPolicy.
	 */
	protected ICsvParserConfigPolicy policy;

	/**
	 * Constructor for a CsvParserConfig with all default values and no expected
	 * columns.
	 */
	public CSVParserConfiguration() {
		// A column count of 0 means no expected columns, and the columns map stays null.
		this(0);
	}

	/**
	 * Constructor for a CsvParserConfig with all default values except for the
	 * number of columns
	 *
	 * @param columnCount Number of expected columns (i.e. values per line)
	 */
	public CSVParserConfiguration(int columnCount) {
		// Defaults are the platform charset, a comma separator, incomplete lines accepted,
		// overflowing lines rejected, no skipped lines and no column names.
		this(Charset.defaultCharset(), ',', columnCount, true, false, 0, null);
	}

	/**
	 * Constructor for a CSVParserConfiguration with all default values, except for
	 * the column names.
	 *
	 * @param columnNames the ordered list of column names
	 */
	public CSVParserConfiguration(List<String> columnNames) {
		// The column count is the list size, so a list of three names gives count 3 and indexes 0,
		// 1 and 2. A null list throws a NullPointerException here, before any field is set.
		this(Charset.defaultCharset(), ',', columnNames.size(), true, false, 0, CSVParserConfiguration.toMap(columnNames));
	}

	/**
	 * Constructor for a CSVParserConfiguration with all default values, except for
	 * the column and columnNames. Note that with this constructor, the column count
	 * is implied from the columns map.
	 *
	 * @param columnNames A map of 0-based column indexes to column names
	 */
	public CSVParserConfiguration(Map<Integer, String> columnNames) {
		// The count is the map size, not the highest key plus one: keys {0, 2} give a count of 2
		// even though index 2 is named.
		this(Charset.defaultCharset(), ',', columnNames.size(), true, false, 0, columnNames);
	}

	/**
	 * The complete configurable constructor (no parser policy).
	 *
	 * @param charset                The encoding of the data files.
	 * @param separator              The character used as a column separator
	 * @param columnCount            The number of expected columns
	 * @param acceptIncompleteLines  Whether lines with less entries than the
	 *                               expected number of columns should be accepted
	 * @param acceptOverflowingLines Whether lines with more entries than the
	 *                               expected number of columns should be accepted
	 * @param startLineIdx           The line at which the data lines start
	 * @param columns                If the files do not have a header, the names
	 *                               for each column. There must be exactly one name
	 *                               per column, and the names must be provided in
	 *                               ascending order of the columns. This map should
	 *                               be null if the files already have a header
	 *                               which provides the column names.
	 */
	public CSVParserConfiguration(
		Charset charset,
		char separator,
		int columnCount,
		boolean acceptIncompleteLines,
		boolean acceptOverflowingLines,
		int startLineIdx,
		Map<Integer, String> columns) {
		// The policy is placed before the columns to match the parameter order of the full
		// constructor.
		this(charset, separator, columnCount, acceptIncompleteLines, acceptOverflowingLines, startLineIdx, new NoRestrictionCsvParserConfigPolicy(), columns);
	}

	/**
	 * The complete configurable constructor (with parser policy).
	 *
	 * @param charset                The encoding of the data files.
	 * @param separator              The character used as a column separator
	 * @param columnCount            The number of expected columns
	 * @param acceptIncompleteLines  Whether lines with less entries than the
	 *                               expected number of columns should be accepted
	 * @param acceptOverflowingLines Whether lines with more entries than the
	 *                               expected number of columns should be accepted
	 * @param startLineIdx           The line at which the data lines start
	 * @param policy                 The parser policy
	 * @param columns                If the files do not have a header, the names
	 *                               for each column. There must be exactly one name
	 *                               per column, and the names must be provided in
	 *                               ascending order of the columns. This map should
	 *                               be null if the files already have a header
	 *                               which provides the column names.
	 */
	public CSVParserConfiguration(
			Charset charset,
			char separator,
			int columnCount,
			boolean acceptIncompleteLines,
			boolean acceptOverflowingLines,
			int startLineIdx,
			ICsvParserConfigPolicy policy,
			Map<Integer, String> columns) {
		// The start line index goes to the superclass, which holds it as the number of skipped
		// lines that setNumberSkippedLines later overwrites.
		super(charset, startLineIdx);
		this.columnCount = columnCount;
		this.acceptIncompleteLines = acceptIncompleteLines;
		this.acceptOverflowingLines = acceptOverflowingLines;
		this.separator = separator;
		this.policy = policy;
		// This goes through setColumns so that empty names are rejected at construction time as
		// well as on later updates.
		setColumns(columns);
	}

	/**
	 * Maps each list position to its name, so ["a","b"] becomes {0="a", 1="b"}. Duplicate names
	 * are kept under separate keys, and an empty list gives an empty map.
	 */
	public static Map<Integer, String> toMap(List<String> columnNames) {
		final Map<Integer, String> columnMap = new HashMap<>();
		for (int i = 0; i < columnNames.size(); i++) {
			columnMap.put(i, columnNames.get(i));
		}

		return columnMap;
	}

	@Override
	public char getSeparator() {
		return separator;
	}

	@Override
	public int getColumnCount() {
		return columnCount;
	}

	@Override
	public boolean getAcceptOverflowingLines() {
		return acceptOverflowingLines;
	}

	@Override
	public boolean getAcceptIncompleteLines() {
		return acceptIncompleteLines;
	}

	@Override
	public Map<Integer, String> getColumns() {
		return columns;
	}

	@Override
	public void setColumnCount(int columnCount) {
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
		// The incoming index is stored as the count of lines to skip, so an index of 2 skips the
		// first two lines.
		this.numberSkippedLines = startLineIdx;
	}

	@Override
	public ICsvParserConfigPolicy getParserPolicy() {
		return policy;
	}

	@Override
	public void setParserPolicy(ICsvParserConfigPolicy policy) {
		this.policy = policy;
	}

	public void setColumns(Map<Integer, String> columns) {
		// A null map is accepted and stored as is, meaning the names come from the file header. An
		// empty map has no values and is also accepted.
		if (columns != null && columns.containsValue("")) {
			// Reports every empty name at once, as 1-based positions: empty names at keys 0 and 3
			// are reported as "1,4".
			final String emptyColumns = columns.entrySet().stream()
					.filter(e -> e.getValue().isEmpty())
					.map(e -> ("" + (e.getKey() + 1))) // Convert 0-indexed to 1-indexed
					.collect(Collectors.joining(","));
			// On failure the previous columns are kept, since the assignment only happens in the
			// other branch.
			throw new IllegalArgumentException("An empty column name was detected at position(s) " + emptyColumns
					+ " of a file when configuring the CSV parser. Empty column names in the CSVParserConfiguration are not allowed.");
		} else {
			this.columns = columns;
		}
	}

	@Override
	public void setProcessQuotes(boolean processQuotes) {
		this.processQuotes = processQuotes;
	}

	@Override
	public boolean getProcessQuotes() {
		return processQuotes;
	}

}
