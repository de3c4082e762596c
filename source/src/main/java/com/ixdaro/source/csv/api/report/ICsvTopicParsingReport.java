package com.ixdaro.source.csv.api.report;

import com.ixdaro.source.common.api.ITopicParsingReport;

import java.util.Map;

/**
 * Report on the parsing of a CSV topic.
 */
public interface ICsvTopicParsingReport extends ITopicParsingReport {

	/**
	 * @return The index of each column to be fetched Used only with given headers! (option
	 *     2-consume: true and autodetect: false)
	 */
	Map<Integer, String> getColumns();

	/** @return the report for each file. */
	Map<String, ICsvFileParsingReport> getReportByFile();
}
