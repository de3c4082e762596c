package com.ixdaro.source.csv.internal.parser;

import com.ixdaro.source.csv.api.report.ICsvTopicParsingReport;

import java.util.Map;

/**
 * An on-going execution of a parsing workload, i.e. an asynchronous parsing operation.
 * 
 *
 */
public interface IParsingWorkloadExecution {

	/**
	 * Start the parsing of the workload.
	 * This method returns immediately and the parsing occurs asynchronously.
	 */
	void execute();
	
	/**
	 * Stop all the threads.
	 */
	void shutdown();

	/**
	 * Synchronously wait for the entire workload to be parsed, published and flushed.
	 */
	void awaitCompletion();
	
	/**
	 * @return The aggregate amount of bytes read during the parsing
	 */
	long getTotalBytes();
	/**
	 * @return The aggregate amount of lines read during the parsing
	 */
	long getTotalLines();
	/**
	 * @return The aggregate amount of records published during the parsing
	 */
	long getTotalPublished();
	
	/**
	 * Collect all the reports for each publication topic
	 * @return the reports by topic
	 */
	Map<String,ICsvTopicParsingReport> collectReports();
}
