package com.selsaren.msg.csv.filesystem.impl;

import com.selsaren.msg.IWatcherService;
import com.selsaren.msg.csv.ICSVParserConfiguration;

import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A CSV topic providing a single CSV file.
 * <p>
 * The parent directory of the file is resolved on the file system first, and then on the classpath. Changes of the
 * file can be detected either through an optional {@link IWatcherService} registered on that directory, or by
 * polling at regular intervals when a positive polling delay (in milliseconds) is given.
 */
public class SingleFileCSVTopic extends AFileSystemCSVTopic {

	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(SingleFileCSVTopic.class.getName());

	/** The CSV file */
	final protected Path file;

	/**
	 * Build a {@link SingleFileCSVTopic}
	 * 
	 * @param topic
	 *            the topic name
	 * @param configuration
	 *            the parsing configuration
	 * @param fileName
	 *            the file name, which can either be a Unix-style file name ("/home/data/MyData.csv")
	 *            or a Windows-style file name ("C:\\Data\\MyData.csv")
	 * @param watcherService
	 *            optional a {@link IWatcherService} instance
	 */
	public SingleFileCSVTopic(String topic, ICSVParserConfiguration configuration, String fileName, IWatcherService watcherService) {
		// The matcher only checks the path's trailing name elements, so a watcher event for any
		// file whose path ends with this name is accepted.
		super(topic, configuration, new SingleFileMatcher(fileName), watcherService);
		this.file = Paths.get(fileName);
	}

	/**
	 * Build a {@link SingleFileCSVTopic}
	 * 
	 * @param topic
	 *            the topic name
	 * @param configuration
	 *            the CSV parser configuration
	 * @param file
	 *            the file
	 * @param watcherService
	 *            optional a {@link IWatcherService} instance
	 */
	public SingleFileCSVTopic(String topic, ICSVParserConfiguration configuration, Path file, IWatcherService watcherService) {
		// Only the last name element is matched, so events from other directories holding a file
		// of the same name would also match.
		super(topic, configuration, new SingleFileMatcher(file.getFileName().toString()), watcherService);
		this.file = file;
	}

	/**
	 * Build a {@link SingleFileCSVTopic}
	 * 
	 * @param topic
	 *            the topic name
	 * @param configuration
	 *            the CSV parser configuration
	 * @param file
	 *            the file
	 * @param pollingDelayInMs
	 *            the polling delay
	 */
	public SingleFileCSVTopic(String topic, ICSVParserConfiguration configuration, Path file, int pollingDelayInMs) {
		super(topic, configuration, new SingleFileMatcher(file.getFileName().toString()), pollingDelayInMs);
		this.file = file;
	}

	/**
	 * Build a {@link SingleFileCSVTopic}
	 * 
	 * @param topic
	 *            the topic name
	 * @param configuration
	 *            the CSV parser configuration
	 * @param fileName
	 *            the file name, which can either be a Unix-style file name ("/home/data/MyData.csv")
	 *            or a Windows-style file name ("C:\\Data\\MyData.csv")
	 * @param pollingDelayInMs
	 *            the polling delay
	 */
	public SingleFileCSVTopic(String topic, ICSVParserConfiguration configuration, String fileName, int pollingDelayInMs) {
		super(topic, configuration, new SingleFileMatcher(fileName), pollingDelayInMs);
		this.file = Paths.get(fileName);
	}

	/**
	 * Resolves a directory.
	 * <p>
	 * The resolution first tries if the parameter can be resolved directly as a {@link Path} and then as a Java
	 * resource.
	 * </p>
	 * 
	 * @param name
	 *            the directory name
	 * 
	 * @return the resolved directory path.
	 * 
	 * @throws IllegalArgumentException
	 *             if the parameter cannot be resolved to a directory.
	 */
	protected Path resolveDirectory(String name) {
		// The name is tried as a file system path first; only when that is not an existing
		// directory is the classpath consulted.
		Path directory = Paths.get(name);
		// if the path represents a directory
		if (Files.isDirectory(directory)) {
			return directory;
		} else {
			// Cannot resolve the directory from filesystem, try to resolve it on classpath
			final ClassLoader cl = this.getClass().getClassLoader();

			URL url = null;
			try {
				// Lookup failures are logged at FINEST and treated like a missing resource, so the
				// only failure seen by callers is the IllegalArgumentException below.
				url = cl.getResource(name);
			} catch (final Exception e) {
				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.log(Level.FINEST, "Suppressed an exception because resource '" + name + "' was not found.", e);
				}
			}
			// URI.create on the external form only yields a usable Path for resources backed by a
			// provider installed for that URI scheme; otherwise the Paths.get call throws rather
			// than returning false.
			if (url != null && Files.isDirectory(directory = Paths.get(URI.create(url.toExternalForm())))) {
				return directory;
			} else {
				throw new IllegalArgumentException("'" + name + "' could not be resolved to a directory.");
			}
		}
	}

	@Override
	protected synchronized Set<Path> initialState() {
		LOGGER.log(Level.FINE, "Building initial state for " + this);

		// getParent returns null for a bare file name such as "data.csv", so such a file is
		// looked up in the working directory.
		Path directory = file.getParent();
		if (directory == null) {
			directory = file.toAbsolutePath().getParent();
		}
		if (!Files.isDirectory(directory)) {
			// Cannot resolve the directory from filesystem, try to resolve it on classpath
			final ClassLoader cl = Thread.currentThread().getContextClassLoader();

			URL url = null;
			try {
				url = cl.getResource(directory.toString());
			} catch (final Exception e) {
				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.log(Level.FINEST, "Suppressed an exception because repository '" + directory + "' was not found in the classpath.", e);
				}
			}
			if (url != null && Files.isDirectory(directory = Paths.get(URI.create(url.toExternalForm())))) {
				// OK, found it
			} else {
				throw new IllegalArgumentException("Could not resolve the parent directory of '" + file + "'.");
			}
		}

		// Registration happens on every call, including each polling reload, so the watcher
		// service sees the same directory registered repeatedly.
		if (this.watcherService != null) {
			// setup on directory
			this.watcherService.register(this, directory);
		}

		// The file is looked up under the resolved directory, so a classpath directory can supply
		// the file even when the original path does not exist.
		final Path resolved = directory.resolve(file.getFileName());
		if (Files.isRegularFile(resolved)) {
			return Collections.singleton(resolved);
		} else {
			// Null, not an empty set, signals an absent file; callers in ACSVTopic treat both the
			// same way.
			return null;
		}
	}

	// ====================================================================
	// UTILITY CLASS
	// ====================================================================

	/** The path matcher of the unique CSV file */
	protected static class SingleFileMatcher implements PathMatcher {

		/** The file name */
		protected final String fileName;

		/**
		 * Builds a {@link SingleFileMatcher}
		 * 
		 * @param fileName
		 *            the file name
		 */
		protected SingleFileMatcher(String fileName) {
			this.fileName = fileName;
		}

		@Override
		public boolean matches(Path path) {
			// Path.endsWith compares whole name elements, so "a.csv" does not match "data.csv";
			// null paths never match.
			return path != null && path.endsWith(fileName);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " (topic=" + this.topic+ ", file=" + this.file +")";
	}

}
