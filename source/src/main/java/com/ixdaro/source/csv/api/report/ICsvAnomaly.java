package com.ixdaro.source.csv.api.report;

/**
 * Represents an anomaly occurred when parsing a line of a CSV file.
 */
public interface ICsvAnomaly {

	/** The types of anomalies encountered during parsing a CSV file. */
	 enum CsvAnomalyTypeEnum {
		/** Indicates an anomaly occurring during the decoding of characters or bytes. */
		CHARACTER_DECODING,
		/**
		 * Indicates an anomaly occurring during the creation of a vector based on the parsed data.
		 */
		VECTOR_SIZE,
		/**
		 * Indicates an anomaly in which the line under process exceeds the size of the configured
		 * header.
		 */
		TOO_MANY_COLUMNS,
		/**
		 * Indicates an anomaly in which the line under process contains a smaller number of columns
		 * than the number of columns to be parsed.
		 */
		NOT_ENOUGH_COLUMNS,
		/**
		 * Indicates an anomaly occurring during the parsing of values, such as errors with thread-local
		 * formatters within the parser.
		 */
		VALUE_PARSE,
		/** Indicates an anomaly occurrence that is currently unknown or unidentified. */
		UNKNOWN
	}

	/**
	 * Returns the type of this anomaly.
	 *
	 * @return the anomaly type
	 */
	CsvAnomalyTypeEnum getType();

	/**
	 * @return {@code true} if the anomaly occurred while reading the header and {@code false} if the
	 *     anomaly occurred while reading data.
	 */
	boolean isWarning();

	/**
	 * @return the line index at which this anomaly occurred.
	 */
	long getLine();
}
