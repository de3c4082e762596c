// Stand-in for the platform's file helpers (stubs/, see README).
package com.ixdaro.tech.core.internal.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FileSystemUtils {

	private FileSystemUtils() {}

	/** @return the last modified time in milliseconds, 0 if the file does not exist */
	public static long getLastModifiedTime(Path path) {
		try {
			return Files.getLastModifiedTime(path).toMillis();
		} catch (IOException e) {
			return 0L;
		}
	}
}
