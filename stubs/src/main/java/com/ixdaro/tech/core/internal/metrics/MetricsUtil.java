// Stand-in for the platform's metrics (stubs/, see README).
package com.ixdaro.tech.core.internal.metrics;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;

import java.util.Map;

/** Records metrics through OpenTelemetry's global meter. */
public final class MetricsUtil {

	private MetricsUtil() {}

	public static void sendSum(String name, Map<String, String> attributes, long value) {
		final AttributesBuilder builder = Attributes.builder();
		attributes.forEach(builder::put);
		GlobalOpenTelemetry.getMeter("ixdaro").counterBuilder(name).build().add(value, builder.build());
	}
}
