// Stand-in for the platform's health events (stubs/, see README).
package com.ixdaro.tech.observability.internal.health;

import java.util.logging.Logger;

public final class HealthEventLoggingUtil {

	private HealthEventLoggingUtil() {}

	/** The older logger of the health events. */
	public static final Logger OLD_LOGGER = Logger.getLogger(HealthEventLoggingUtil.class.getName());
}
