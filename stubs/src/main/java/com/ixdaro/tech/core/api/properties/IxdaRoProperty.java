// Stand-in for the platform's property names (stubs/, see README).
package com.ixdaro.tech.core.api.properties;

public final class IxdaRoProperty {

	private IxdaRoProperty() {}

	/** Whether the CSV source builds parsing reports. */
	public static final String PARSING_REPORT_ENABLED = "ixdaro.csv.parsingReport.enabled";

	/** The most anomalies a CSV file parsing report keeps. */
	public static final String CSV_PARSING_REPORT_MAX_ANOMALIES = "ixdaro.csv.parsingReport.maxAnomalies";

	/** How many times a part of an Azure blob is downloaded again when it comes short. */
	public static final String AZURE_CLOUD_SOURCE_MAX_RETRIES = "ixdaro.cloud.azure.maxRetries";

	/** The delay in milliseconds before a part of an Azure blob is downloaded again. */
	public static final String AZURE_CLOUD_SOURCE_RETRY_DELAY = "ixdaro.cloud.azure.retryDelay";
}
