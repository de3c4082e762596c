package com.selsaren.msg.csv.filesystem.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.msg.IWatcherService;
import com.selsaren.msg.csv.ICSVParserConfiguration;
import com.selsaren.msg.csv.ICSVTopic;
import com.selsaren.msg.impl.WatcherService;

import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * File system topic factory class. The watched topics it creates share a single
 * {@link IWatcherService}, which is closed when the factory is closed.
 *
 * @see DirectoryCSVTopic
 * @see AFileSystemCSVTopic
 * @see IWatcherService
 */

public class FileSystemCSVTopicFactory implements AutoCloseable {

	/** Class logger */
	private static final Logger LOGGER = Logger.getLogger(FileSystemCSVTopicFactory.class.getName());

	/** The underlying {@link IWatcherService} */
	protected WatcherService watcherService = new WatcherService();

	/**
	 * Constructor.
	 *
	 * @param watcherServiceFollowsSymbolicLinks
	 *            if <code>true</code> then the created {@link IWatcherService} will follow
	 *            symbolic links
	 * @see IWatcherService
	 */
	public FileSystemCSVTopicFactory(final boolean watcherServiceFollowsSymbolicLinks) {
		this.watcherService.setFollowSymbolicLinks(watcherServiceFollowsSymbolicLinks);
	}

	/**
	 * Gets the internal {@link WatcherService}.
	 * @return the underlying watcher service.
	 *
	 */
	public IWatcherService getWatcherService() {
		return watcherService;
	}

	/**
	 * Creates a new topic.
	 * If the topic is a directory then a
	 * {@link DirectoryCSVTopic} is created,
	 * otherwise a {@link SingleFileCSVTopic} is created.
	 * @param topic The name of the topic.
	 * @param path The path of the file.
	 * @param parserConfiguration The parsing information for the topic.
	 * @return The newly created topic.
	 */
	public ICSVTopic<Path> createTopic(final String topic, final String path, final ICSVParserConfiguration parserConfiguration) {

		// Unlike DirectoryCSVTopic, this looks in the classpath before the file system.
		final Path resolvedPath = resolvePath(path);

		if (Files.isDirectory(resolvedPath)) {
			// A topic created without a pattern gets a null matcher, so every regular file in the
			// tree is read.
			return new DirectoryCSVTopic(topic, parserConfiguration, resolvedPath, null, this.watcherService);
		} else {
			return new SingleFileCSVTopic(topic, parserConfiguration, resolvedPath, this.watcherService);
		}
	}

	/**
	 * Creates an {@link ICSVTopic} reading a directory watched by the underlying
	 * {@link IWatcherService}.
	 *
	 * @param topic
	 *            the topic that will use this provider
	 * @param path
	 *            the root path that this provider will read.
	 * @param pathMatcherSyntaxAndPattern
	 *            the <i>syntaxAndPattern</i> for {@link PathMatcher}, applied in the filesystem.
	 * @param parserConfiguration
	 *            the CSV parser configuration
	 * @return a fresh newly created topic watching provided directory.
	 * @throws IllegalArgumentException
	 *             when the path is not a directory
	 */
	public ICSVTopic<Path> createDirectoryTopic(
			final String topic,
			final String path,
			final String pathMatcherSyntaxAndPattern,
			final ICSVParserConfiguration parserConfiguration) throws IllegalArgumentException {

		final Path resolvedPath = resolvePath(path);

		if (Files.isDirectory(resolvedPath)) {
			return new DirectoryCSVTopic(
					topic,
					parserConfiguration,
					resolvedPath,
					resolvedPathMatcher(resolvedPath, pathMatcherSyntaxAndPattern),
					this.watcherService);
		} else {
			throw new IllegalArgumentException("You cannot create a directory topic with a path that does not represent a directory : " + path);
		}
	}

	/**
	 * Creates an {@link ICSVTopic} with a polling directory provider.
	 * This method does not watch the provided directory.
	 *
	 * @param topic
	 *            the topic that will use this provider
	 * @param path
	 *            the root path that this provider will read.
	 * @param pathMatcherSyntaxAndPattern
	 *            the <i>syntaxAndPattern</i> for {@link PathMatcher}, applied in the filesystem.
	 * @param pollingDelayInMs
	 *            the polling delay that will be used by the underlying thread.
	 * @param parserConfiguration
	 *            the CSV parser configuration
	 * @return a fresh newly created topic dynamically polling provided directory.
	 * @throws IllegalArgumentException
	 *             when the path to poll is not a directory
	 */
	public ICSVTopic<Path> createPollingDirectoryTopic(
			final String topic,
			final String path,
			final String pathMatcherSyntaxAndPattern,
			final ICSVParserConfiguration parserConfiguration,
			final int pollingDelayInMs) throws IllegalArgumentException {
		final Path resolvedPath = resolvePath(path);

		if (Files.isDirectory(resolvedPath)) {
			return new DirectoryCSVTopic(
					topic,
					parserConfiguration,
					resolvedPath,
					resolvedPathMatcher(resolvedPath, pathMatcherSyntaxAndPattern),
					pollingDelayInMs);
		} else {
			throw new IllegalArgumentException("You cannot create a directory topic with a path that does not represent a directory : " + path);
		}
	}

	/**
	 * Resolves the provided **pathMatcherSyntaxAndPattern** with the provided **resolvedPath**.
	 * Returns null when **pathMatcherSyntaxAndPattern** is null.
	 */
	protected PathMatcher resolvedPathMatcher(final Path resolvedPath, String pattern) {
		if (pattern == null) {
			return null;
		} else {
			String matcher;
			if (pattern.startsWith("glob:")) {
				// Backslashes of the directory path are turned into slashes because a glob treats a
				// backslash as an escape, which would break Windows paths.
				matcher = "glob:" + (resolvedPath + FileSystems.getDefault().getSeparator()).replace("\\", "/") + pattern.substring("glob:".length());
			} else {
				// The syntax is kept in front and the quoted directory path is put before the pattern.
				final int colon = pattern.indexOf(':');
				matcher = pattern.substring(0, colon + 1) + Pattern.quote(resolvedPath + FileSystems.getDefault().getSeparator()) + pattern.substring(colon + 1);
			}
			return FileSystems.getDefault().getPathMatcher(matcher);
		}
	}

	/**
	 * Small utility method to resolve a file path, first in the classpath, then in the file system.
	 * @param path
	 *            the file path
	 * @return the resolved path
	 */
	protected Path resolvePath(final String path) {
		// Try the classpath
		final ClassLoader cl = getClass().getClassLoader();

		URL url = null;
		try {
			// The class loader of the factory is used here, not the thread context class loader.
			url = cl.getResource(path);
		} catch (Exception e) {
			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.log(
						Level.FINEST,
						"Suppressed an exception because path '" + path + "' was not found in the classpath.",
						e);
			}
		}

		final Path p = url != null ? Paths.get(URI.create(url.toExternalForm())) : Paths.get(path);
		// Paths.get never returns null, so this branch is never taken; errors appear as exceptions
		// from Paths.get.
		if (p != null) {
			return p;
		} else {
			throw new IxdaRoRuntimeException("Cannot resolve path: " + path);
		}
	}

	@Override
	public void close() throws Exception {
		// Closing the factory closes the shared watcher service, so every watched topic it created
		// stops getting events.
		this.watcherService.close();
	}

}
