// Stand-in for the platform's health events (stubs/, see README).
package com.ixdaro.tech.observability.api.health;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Sends each event to the handlers added here. */
public interface IHealthEventDispatcher {

	List<IHealthEventHandler> HANDLERS = new CopyOnWriteArrayList<>();

	static void addEventHandler(IHealthEventHandler handler) {
		HANDLERS.add(handler);
	}

	static void removeEventHandler(IHealthEventHandler handler) {
		HANDLERS.remove(handler);
	}

	static void onEvent(IHealthEvent event) {
		for (IHealthEventHandler handler : HANDLERS) {
			event.accept(handler);
		}
	}
}
