package com.selsaren.msg.csv.filesystem.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.msg.IWatcherService;
import com.selsaren.msg.csv.ICSVParserConfiguration;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CSV topic specialized in watching a directory. It handles both internal
 * {@link #setMatcher(java.nio.file.PathMatcher) matching} and recursive reading of
 * the directory.
 *
 * @see AFileSystemCSVTopic
 * @see FileSystemFileInfo
 */
public class DirectoryCSVTopic extends AFileSystemCSVTopic {

	/** Class logger */
	private static final Logger LOGGER = Logger.getLogger(DirectoryCSVTopic.class.getName());

	/**
	 * The directory loaded by the topic.
	 */
	protected final Path directory;

	/**
	 * Constructor with a {@link IWatcherService}. If <code>watcherService</code> is
	 * <code>null</code>, then this topic will not be watched.
	 * <p>
	 * The provided <b>directory</b> is resolved with {@link #resolveDirectory(String)}: first in
	 * the file system, then, if it was not found as a directory, in the classpath.
	 *
	 * @param topic
	 *            the desired name of the topic.
	 * @param parserConfiguration
	 *            the parser CSV file format configuration.
	 * @param directory
	 *            path of the directory to read, in order to locate CSV files.
	 * @param matcher
	 *            a {@link PathMatcher} to apply on the file name.
	 * @param watcherService
	 *            the {@link IWatcherService}.
	 *
	 * @see IWatcherService
	 */
	public DirectoryCSVTopic(
		final String topic,
		final ICSVParserConfiguration parserConfiguration,
		final String directory,
		final PathMatcher matcher,
		IWatcherService watcherService) {
		super(topic, parserConfiguration, matcher, watcherService);
		// Resolving in the constructor makes a bad directory name fail when the topic is built,
		// not on first load.
		this.directory = resolveDirectory(directory);
	}

	/**
	 * Constructor with a {@link IWatcherService}. If <code>watcherService</code> is
	 * <code>null</code>, then this topic will not be watched.
	 *
	 * @param topic
	 *            the desired name of the topic.
	 * @param parserConfiguration
	 *            the parser CSV file format configuration.
	 * @param directory
	 *            the loaded directory.
	 * @param matcher
	 *            a {@link PathMatcher} to apply on the file name.
	 * @param watcherService
	 *            the {@link IWatcherService}.
	 *
	 * @see IWatcherService
	 */
	public DirectoryCSVTopic(
			final String topic,
			final ICSVParserConfiguration parserConfiguration,
			final Path directory,
			final PathMatcher matcher,
			IWatcherService watcherService) {
		super(topic, parserConfiguration, matcher, watcherService);
		this.directory = directory;
	}

	/**
	 * Constructor with a polling delay.
	 *
	 * @param topic
	 *            the desired name of the topic.
	 * @param parserConfiguration
	 *            the parser CSV file format configuration.
	 * @param directory
	 *            the loaded directory.
	 * @param matcher
	 *            a {@link PathMatcher} to apply on the file name.
	 * @param pollingDelayInMs
	 *            the desired delay in milliseconds between consecutive polls.
	 */
	public DirectoryCSVTopic(
		final String topic,
		final ICSVParserConfiguration parserConfiguration,
		final Path directory,
		final PathMatcher matcher,
		int pollingDelayInMs) {
		super(topic, parserConfiguration, matcher, pollingDelayInMs);
		this.directory = directory;
	}

	/**
	 * Constructor with a polling delay.
	 * <p>
	 * The provided <b>directory</b> is resolved with {@link #resolveDirectory(String)}: first in
	 * the file system, then, if it was not found as a directory, in the classpath.
	 *
	 * @param topic
	 *            the desired name of the topic.
	 * @param parserConfiguration
	 *            the parser CSV file format configuration.
	 * @param directory
	 *            path of the directory to read, in order to locate CSV files.
	 * @param matcher
	 *            a {@link PathMatcher} to apply on the file name.
	 * @param pollingDelayInMs
	 *            the desired delay in milliseconds between consecutive polls.
	 */
	public DirectoryCSVTopic(
		final String topic,
		final ICSVParserConfiguration parserConfiguration,
		final String directory,
		final PathMatcher matcher,
		int pollingDelayInMs) {
		super(topic, parserConfiguration, matcher, pollingDelayInMs);
		this.directory = resolveDirectory(directory);
	}

	/**
	 * Look for this directory in the following order then return the first result available:
	 * <ol>
	 * <li>In the file system relatively to the current working directory.
	 * <li>In the classpath.
	 * </ol>
	 * It is preferable to use an absolute path.
	 *
	 * @param name
	 *            the name of the directory for which to get the full path.
	 * @return the full path of the resolved directory.
	 */
	protected Path resolveDirectory(final String name) {
		// Try the file system.
		Path directory = Paths.get(name);

		// The file system wins over the classpath when both contain the name.
		if (!Files.isDirectory(directory)) {
			// Try the classpath.
			final ClassLoader cl = Thread.currentThread().getContextClassLoader();
			URL url = null;
			try {
				// The context class loader is used so resources visible to the calling thread are
				// found, for example in a container.
				url = cl.getResource(name);
			} catch (Exception e) {
				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.log(
							Level.FINEST,
							"Suppressed an exception because directory '" + directory + "' was not found in the classpath.",
							e);
				}
			}
			// The classpath URL is turned into a Path through its URI; this only works for file
			// system resources, so anything else fails the directory check and is reported as not
			// found.
			if (url == null || !Files.isDirectory((directory = Paths.get(URI.create(url.toExternalForm()))))) {
				// Not found.
				throw new IllegalArgumentException("'" + name + "' could not be resolved to a directory.");
			}
		}
		return directory;
	}

	/**
	 * Builds and returns the initial state of the directory concerned by the topic, or
	 * <code>null</code> if it contains no matched file. The directory is registered to the
	 * {@link IWatcherService} if there is one.
	 * <p>
	 * This method is synchronized to ensure unicity of the initial state.
	 */
	@Override
	protected synchronized Set<Path> initialState() {
		LOGGER.log(Level.FINE, "Building initial state for " + this);
		try {
			// The directory is registered before it is scanned, so a file created during the scan
			// is still reported by an event rather than lost between scan and watch.
			if (watcherService != null) {
				// Register the folder to watch
				watcherService.registerAll(this, directory);
			}
			Set<Path> initialState = new LinkedHashSet<>();
			this.addToInitialState(initialState, directory);
			// An empty directory yields null, not an empty set.
			return initialState.isEmpty() ? null : initialState;
		} catch (IOException e) {
			throw new IxdaRoRuntimeException("Could not list the files in " + directory, e);
		}
	}

	@Override
	public String toString() {
		// The returned text ends with a closing parenthesis.
		return getClass().getSimpleName() + " (" + "topic=" + topic + ", directory=" + directory + ")";
	}
}
