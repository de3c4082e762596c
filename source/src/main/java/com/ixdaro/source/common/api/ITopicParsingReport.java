package com.ixdaro.source.common.api;

/**
 * Parsing report of a topic.
 */
public interface ITopicParsingReport {

	/**
	 * Returns the topic of this report.
	 *
	 * @return the topic of this report
	 */
	String getTopic();
}
