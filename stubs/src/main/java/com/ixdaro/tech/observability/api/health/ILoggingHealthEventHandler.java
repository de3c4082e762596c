// Stand-in for the platform's health events (stubs/, see README).
package com.ixdaro.tech.observability.api.health;

import java.util.logging.Level;
import java.util.logging.Logger;

/** A handler that writes the events to a log. */
public interface ILoggingHealthEventHandler extends IHealthEventHandler {

	Logger LOGGER = Logger.getLogger("vallarel.health");

	default Level getLogLevel(IHealthEvent event) {
		return event.getLevel();
	}

	/** The start of the line logged for an event: its level and its tags. */
	default StringBuilder getGenericLog(IHealthEvent event) {
		return new StringBuilder("[").append(event.getLevel()).append("] ").append(event.getTags());
	}
}
