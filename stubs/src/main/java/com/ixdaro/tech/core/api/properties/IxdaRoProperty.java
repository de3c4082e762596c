// Stand-in for the platform's property names (stubs/, see README).
package com.ixdaro.tech.core.api.properties;

public final class IxdaRoProperty {

	private IxdaRoProperty() {}

	/** Whether the CSV source builds parsing reports. */
	public static final String PARSING_REPORT_ENABLED = "ixdaro.csv.parsingReport.enabled";

	/** The most anomalies a CSV file parsing report keeps. */
	public static final String CSV_PARSING_REPORT_MAX_ANOMALIES = "ixdaro.csv.parsingReport.maxAnomalies";
}
