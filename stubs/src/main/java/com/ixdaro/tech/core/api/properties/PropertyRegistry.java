// Stand-in for the platform's property registry (stubs/, see README).
package com.ixdaro.tech.core.api.properties;

/** Reads the platform properties from the system properties. */
public final class PropertyRegistry {

	private PropertyRegistry() {}

	public static boolean getBoolean(String name, boolean defaultValue) {
		final String value = System.getProperty(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public static int getInteger(String name, int defaultValue) {
		final String value = System.getProperty(name);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	public static long getLong(String name, long defaultValue) {
		final String value = System.getProperty(name);
		return value == null ? defaultValue : Long.parseLong(value.trim());
	}
}
