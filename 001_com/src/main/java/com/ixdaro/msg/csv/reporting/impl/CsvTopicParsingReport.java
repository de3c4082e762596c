package com.ixdaro.msg.csv.reporting.impl;

import com.ixdaro.msg.csv.reporting.ICsvTopicParsingReport;
import com.ixdaro.msg.reporting.ICsvFileParsingReport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementation of {@link ICsvTopicParsingReport}.
 *
 */
public class CsvTopicParsingReport implements ICsvTopicParsingReport {

	/** The name of the associated topic. */
	protected final String topic;

	/** The individual reports for every file. */
	protected Map<String, ICsvFileParsingReport> fileParsingReports = new ConcurrentHashMap<>();

	/** The map associating the topic columns' names to their position in the input data. */
	protected final Map<Integer, String> columns;

	/**
	 * Constructor.
	 *
	 * @param topic
	 *            The name of the topic this report applies to.
	 * @param columns
	 *            The columns expected to be parsed.
	 */
	public CsvTopicParsingReport(String topic, Map<Integer, String> columns) {
		this.topic = topic;
		// The column map is stored as given, without a copy, so later changes by the caller show
		// in this report.
		this.columns = columns;
	}

	@Override
	public Map<String, ICsvFileParsingReport> getReportByFile() {
		// The live concurrent map is returned, and callers add their per-file reports to it
		// directly.
		return fileParsingReports;
	}


	@Override
	public String getTopic() {
		return topic;
	}

	@Override
	public Map<Integer, String> getColumns() {
		return columns;
	}

}
