package com.ixdaro.msg.csv.reporting;

import com.ixdaro.msg.reporting.ICsvFileParsingReport;
import com.ixdaro.msg.reporting.ITopicParsingReport;

import java.util.Map;

/**
 * A class to report the status of the whole parsing of a specific topic. Aggregates file parsing
 * reports.
 *
 */
public interface ICsvTopicParsingReport extends ITopicParsingReport {

	/**
	 * Gets the expected column names, indexed by their position in the source file.
	 *
	 * @return The columns to parse.
	 */
	public Map<Integer, String> getColumns();

	/**
	 * Gets the {@link ICsvFileParsingReport} associated to each input file.
	 *
	 * @return A map containing the {@link ICsvFileParsingReport} indexed by the associated the file
	 *         path.
	 */
	public Map<String, ICsvFileParsingReport> getReportByFile();

}
