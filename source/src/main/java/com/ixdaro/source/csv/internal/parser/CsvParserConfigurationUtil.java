package com.ixdaro.source.csv.internal.parser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the CSV parser configuration.
 */
public final class CsvParserConfigurationUtil {

	private CsvParserConfigurationUtil() {}

	/**
	 * @param columnNames the column names, in the file's order
	 * @return the column names by their index, starting at 0
	 */
	public static Map<Integer, String> toMap(final List<String> columnNames) {
		final Map<Integer, String> columns = new LinkedHashMap<>();
		for (int i = 0; i < columnNames.size(); i++) {
			columns.put(i, columnNames.get(i));
		}
		return columns;
	}
}
