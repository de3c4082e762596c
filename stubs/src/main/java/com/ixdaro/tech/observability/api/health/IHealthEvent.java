// Stand-in for the platform's health events (stubs/, see README).
package com.ixdaro.tech.observability.api.health;

import java.util.Set;
import java.util.logging.Level;

/** Something that happened, sent to the {@link IHealthEventHandler}s by the {@link IHealthEventDispatcher}. */
public interface IHealthEvent {

	Level getLevel();

	Set<String> getTags();

	/** Calls the handler's method for this kind of event. */
	void accept(IHealthEventHandler handler);
}
