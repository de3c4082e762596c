// Stand-in for the platform's tracing (stubs/, see README).
package com.ixdaro.tech.core.internal.observability;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.trace.SpanBuilder;

/** Spans through OpenTelemetry's global tracer. */
public final class Observability {

	private Observability() {}

	public static SpanBuilder getSpanBuilder(String name) {
		return GlobalOpenTelemetry.getTracer("ixdaro").spanBuilder(name);
	}
}
