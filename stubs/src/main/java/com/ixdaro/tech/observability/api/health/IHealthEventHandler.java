// Stand-in for the platform's health events (stubs/, see README).
package com.ixdaro.tech.observability.api.health;

public interface IHealthEventHandler {

	/** Called for the events that this handler has no method of its own for. */
	void onUnknownEvent(IHealthEvent event);
}
