// Stand-in for the host application's file helpers (stubs/host, see README).
package com.ixdaro.vallarel.application.private_.util.files;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class FilesUtil {

	private FilesUtil() {}

	/** @return the content of the file at that path: the stream, unzipped for a .gz file */
	public static InputStream getInputStream(InputStream stream, String path) throws IOException {
		return path.endsWith(".gz") ? new GZIPInputStream(stream) : stream;
	}

	/** @return the parts joined by slashes */
	public static String createPath(String first, String... more) {
		final StringBuilder path = new StringBuilder(first);
		for (String part : more) {
			if (path.length() > 0 && path.charAt(path.length() - 1) != '/') {
				path.append('/');
			}
			path.append(part);
		}
		return path.toString();
	}
}
