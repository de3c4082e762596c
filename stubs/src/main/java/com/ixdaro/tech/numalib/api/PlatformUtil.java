// Stand-in for the platform's machine information (stubs/, see README).
package com.ixdaro.tech.numalib.api;

public final class PlatformUtil {

	private PlatformUtil() {}

	public static int getProcessorCount() {
		return Runtime.getRuntime().availableProcessors();
	}
}
