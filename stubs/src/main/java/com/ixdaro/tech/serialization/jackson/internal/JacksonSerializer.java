// Stand-in for the platform's JSON serializer (stubs/, see README).
package com.ixdaro.tech.serialization.jackson.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class JacksonSerializer {

	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	private JacksonSerializer() {}

	public static ObjectMapper getObjectMapper() {
		return OBJECT_MAPPER;
	}
}
