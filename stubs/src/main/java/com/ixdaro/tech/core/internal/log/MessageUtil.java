// Stand-in for the platform's message helpers (stubs/, see README).
package com.ixdaro.tech.core.internal.log;

import java.text.MessageFormat;
import java.util.Locale;

public final class MessageUtil {

	private MessageUtil() {}

	/** Fills the {0}-style placeholders of the pattern. */
	public static String formMessage(String pattern, Object... arguments) {
		return MessageFormat.format(pattern, arguments);
	}

	/** A byte count in B, KB, MB, GB or TB. */
	public static String printDataSize(long bytes) {
		final String[] units = {"B", "KB", "MB", "GB", "TB"};
		double size = bytes;
		int unit = 0;
		while (Math.abs(size) >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return unit == 0 ? bytes + " B" : String.format(Locale.ROOT, "%.1f %s", size, units[unit]);
	}

	/** A duration given in nanoseconds, as hours, minutes, seconds and milliseconds. */
	public static String prettyFormatDuration(long nanos) {
		final long millis = nanos / 1_000_000;
		final StringBuilder b = new StringBuilder();
		if (millis >= 3_600_000) {
			b.append(millis / 3_600_000).append("h ");
		}
		if (millis >= 60_000) {
			b.append(millis / 60_000 % 60).append("min ");
		}
		if (millis >= 1_000) {
			b.append(millis / 1_000 % 60).append("s ");
		}
		return b.append(millis % 1_000).append("ms").toString();
	}
}
