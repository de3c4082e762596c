// Stand-in for the platform's logger switcher (stubs/, see README).
package com.ixdaro.tech.core.internal.log;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The code names two loggers for each message: the older one and the newer one. This switcher
 * writes to the newer one, or to the older one when no newer one is given.
 */
public final class LoggerSwitcher {

	private LoggerSwitcher() {}

	public static Logger select(Logger oldLogger, Logger logger) {
		return logger != null ? logger : oldLogger;
	}

	public static org.slf4j.Logger select(Logger oldLogger, org.slf4j.Logger logger) {
		return logger;
	}

	public static boolean isLoggable(Logger oldLogger, Logger logger, Level level) {
		return select(oldLogger, logger).isLoggable(level);
	}

	public static void log(Logger oldLogger, Logger logger, Level level, Supplier<String> message) {
		select(oldLogger, logger).log(level, message);
	}

	public static void log(Logger oldLogger, Logger logger, Level level, Supplier<String> message, Throwable thrown) {
		select(oldLogger, logger).log(level, thrown, message);
	}

	public static void severe(Logger oldLogger, Logger logger, Supplier<String> message) {
		log(oldLogger, logger, Level.SEVERE, message);
	}

	public static void severe(Logger oldLogger, Logger logger, Supplier<String> message, Throwable thrown) {
		log(oldLogger, logger, Level.SEVERE, message, thrown);
	}

	public static void warning(Logger oldLogger, Logger logger, Supplier<String> message) {
		log(oldLogger, logger, Level.WARNING, message);
	}

	public static void warning(Logger oldLogger, Logger logger, Supplier<String> message, Throwable thrown) {
		log(oldLogger, logger, Level.WARNING, message, thrown);
	}

	public static void info(Logger oldLogger, Logger logger, Supplier<String> message) {
		log(oldLogger, logger, Level.INFO, message);
	}

	public static void fine(Logger oldLogger, Logger logger, Supplier<String> message) {
		log(oldLogger, logger, Level.FINE, message);
	}

	public static void fine(Logger oldLogger, Logger logger, Supplier<String> message, Throwable thrown) {
		log(oldLogger, logger, Level.FINE, message, thrown);
	}

	public static void finer(Logger oldLogger, Logger logger, Supplier<String> message) {
		log(oldLogger, logger, Level.FINER, message);
	}

	public static void finest(Logger oldLogger, Logger logger, Supplier<String> message) {
		log(oldLogger, logger, Level.FINEST, message);
	}

	public static void finest(Logger oldLogger, Logger logger, Supplier<String> message, Throwable thrown) {
		log(oldLogger, logger, Level.FINEST, message, thrown);
	}
}
