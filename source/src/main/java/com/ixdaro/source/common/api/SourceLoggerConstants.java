/*
 * Defines the logger names for the source modules and creates one java.util.logging logger per
 * name as a shared static instance. The names form a dotted hierarchy: every module name extends
 * SOURCE, and the cloud provider names extend CLOUD.
 */
package com.ixdaro.source.common.api;

import java.util.logging.Logger;

/**
 * Holds constants values for vallarel source loggers and logger's names.
 */
public final class SourceLoggerConstants {

	/**
	 * Private so that only the static members are used.
	 */
	private SourceLoggerConstants() {}

	/**
	 * The name of the public logger.
	 */
	public static final String SOURCE = "vallarel.server.source";

	/**
	 * Each name starts with SOURCE plus a dot, so java.util.logging makes these loggers
	 * descendants of SOURCE_LOGGER.
	 */
	public static final String CLOUD = "vallarel.server.source.cloud";
	public static final String CSV = "vallarel.server.source.csv";
	public static final String COMMON = "vallarel.server.source.common";
	public static final String JDBC = "vallarel.server.source.jdbc";
	public static final String KEY_VALUE = "vallarel.server.source.key_value";
	public static final String PARQUET = "vallarel.server.source.parquet";
	public static final String POJO = "vallarel.server.source.pojo";
	public static final String WATCHER = "vallarel.server.source.watcher";
	/**
	 * These sit one level below CLOUD, so settings on CLOUD_LOGGER also reach them.
	 */
	public static final String AWS = "vallarel.server.source.cloud.aws";
	public static final String AZURE = "vallarel.server.source.cloud.azure";
	public static final String CLOUD_COMMON = "vallarel.server.source.cloud.common";
	public static final String GCP = "vallarel.server.source.cloud.gcp";

	/**
	 * Holding the logger in a static field keeps it referenced, so its configuration is not lost.
	 */
	public static final Logger SOURCE_LOGGER = Logger.getLogger(SOURCE);

	/**
	 * Unset levels here inherit from the nearest configured ancestor, such as SOURCE_LOGGER.
	 */
	public static final Logger CLOUD_LOGGER = Logger.getLogger(CLOUD);
	public static final Logger COMMON_LOGGER = Logger.getLogger(COMMON);
	public static final Logger CSV_LOGGER = Logger.getLogger(CSV);
	public static final Logger JDBC_LOGGER = Logger.getLogger(JDBC);
	public static final Logger KEY_VALUE_LOGGER = Logger.getLogger(KEY_VALUE);
	public static final Logger PARQUET_LOGGER = Logger.getLogger(PARQUET);
	public static final Logger POJO_LOGGER = Logger.getLogger(POJO);
	public static final Logger WATCHER_LOGGER = Logger.getLogger(WATCHER);
	public static final Logger AWS_LOGGER = Logger.getLogger(AWS);
	public static final Logger AZURE_LOGGER = Logger.getLogger(AZURE);
	public static final Logger CLOUD_COMMON_LOGGER = Logger.getLogger(CLOUD_COMMON);
	public static final Logger GCP_LOGGER = Logger.getLogger(GCP);
}
