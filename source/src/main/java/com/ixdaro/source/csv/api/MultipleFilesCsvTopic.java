package com.ixdaro.source.csv.api;

import com.ixdaro.source.common.api.IWatcherService;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.csv.private_.CsvTopicUtils;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * {@link MultipleFilesCsvTopic} is an {@link IDataSourceTopic}
 * consuming a collection of specific files.
 */
public final class MultipleFilesCsvTopic extends AFileSystemCsvTopic {

	private static final Logger OLD_LOGGER = Logger.getLogger(MultipleFilesCsvTopic.class.getName());
	private static final java.util.logging.Logger LOGGER = SourceLoggerConstants.CSV_LOGGER;

	/** The paths of the files consumed by this topic. */
	private final Set<Path> files;

	private MultipleFilesCsvTopic(
			String topic,
			ICsvParserConfiguration config,
			Set<Path> files,
			IWatcherService watcherService) {
		super(topic, config, new MultipleFilesMatcher(files), watcherService);
		this.files = files;
	}

	private MultipleFilesCsvTopic(
			String topic,
			ICsvParserConfiguration config,
			Set<Path> files,
			int sleepingTimeBetweenPollsInMs) {
		super(topic, config, new MultipleFilesMatcher(files), sleepingTimeBetweenPollsInMs);
		this.files = files;
	}

	public static MultipleFilesCsvTopic createFromPaths(
			String topic,
			ICsvParserConfiguration config,
			Set<Path> filenames,
			IWatcherService watcherService) {
		return new MultipleFilesCsvTopic(topic, config, filenames, watcherService);
	}

	public static MultipleFilesCsvTopic createFromPaths(
			String topic,
			ICsvParserConfiguration config,
			Set<Path> filenames,
			int sleepingTimeBetweenPollsInMs) {
		return new MultipleFilesCsvTopic(topic, config, filenames, sleepingTimeBetweenPollsInMs);
	}

	public static MultipleFilesCsvTopic createFromFilenames(
			String topic,
			ICsvParserConfiguration config,
			Set<String> filenames,
			IWatcherService watcherService) {
		return new MultipleFilesCsvTopic(topic, config, convertsFilenamesToPaths(filenames), watcherService);
	}

	public static MultipleFilesCsvTopic createFromFilenames(
			String topic,
			ICsvParserConfiguration config,
			Set<String> filenames,
			int sleepingTimeBetweenPollsInMs) {
		return new MultipleFilesCsvTopic(topic, config, convertsFilenamesToPaths(filenames), sleepingTimeBetweenPollsInMs);
	}

	/**
	 * <p>Initialize the clean state of this topic by checking if the consumed files exist.</p>
	 * <p>It registers the {@link IWatcherService} to be fired when the content of the parent directory
	 * of the consumed files changes.</p>
	 */
	@Override
	protected Collection<Path> initialState() {
		LoggerSwitcher.fine(OLD_LOGGER, LOGGER, () -> "Building initial state for " + this);
		files.forEach(file -> CsvTopicUtils.registerWatcherOnParentDirectory(this.getWatcherService(), this, file));
		final Set<Path> existingFiles = files.stream()
				.filter(path -> Files.exists(path))
				.collect(Collectors.toSet());
		if (existingFiles.isEmpty()) {
			return null;
		}
		return existingFiles;
	}

	/**
	 * Converts a collection of filenames into a collection of {@link Path}.
	 */
	private static Set<Path> convertsFilenamesToPaths(Set<String> filenames) {
		return filenames.stream()
				.map(fileName -> Paths.get(fileName))
				.collect(Collectors.toSet());
	}

	/**
	 * Matcher of a specific {@link Set} of files.
	 *
	 * <p>{@link MultipleFilesMatcher} is used by the {@link IWatcherService} to identify
	 * which files have been changed in the source directory.</p>
	 */
	private static class MultipleFilesMatcher implements PathMatcher {

		private final Set<Path> files;

		private MultipleFilesMatcher(Set<Path> files) {
			this.files = files;
		}

		@Override
		public boolean matches(Path path) {
			return path != null && files.contains(path);
		}
	}
}
