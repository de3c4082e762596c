package com.ixdaro.source.csv.api;

import com.ixdaro.source.common.api.IWatcherService;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.csv.private_.CsvTopicUtils;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Logger;

/**
 * {@link SingleFileCsvTopic} is an {@link IDataSourceTopic}
 * consuming a single file.
 */
public final class SingleFileCsvTopic extends AFileSystemCsvTopic {

	private static final Logger OLD_LOGGER = Logger.getLogger(SingleFileCsvTopic.class.getName());
	private static final java.util.logging.Logger LOGGER = SourceLoggerConstants.CSV_LOGGER;

	/** The path of the file consumed by this topic. */
	private final Path file;

	public SingleFileCsvTopic(
			String topic,
			ICsvParserConfiguration config,
			String fileName,
			IWatcherService watcherService) {
		super(topic, config, new SingleFileMatcher(fileName), watcherService);
		file = Paths.get(fileName);
	}

	public SingleFileCsvTopic(
			String topic,
			ICsvParserConfiguration config,
			Path path,
			IWatcherService watcherService) {
		super(topic, config, new SingleFileMatcher(path.getFileName().toString()), watcherService);
		file = path;
	}

	public SingleFileCsvTopic(
			String topic,
			ICsvParserConfiguration config,
			Path path,
			int sleepingTimeBetweenPollsInMs) {
		super(topic, config, new SingleFileMatcher(path.getFileName().toString()), sleepingTimeBetweenPollsInMs);
		file = path;
	}

	public SingleFileCsvTopic(
			String topic,
			ICsvParserConfiguration config,
			String fileName,
			int sleepingTimeBetweenPollsInMs) {
		super(topic, config, new SingleFileMatcher(fileName), sleepingTimeBetweenPollsInMs);
		file = Paths.get(fileName);
	}

	@Override
	protected synchronized Set<Path> initialState() {
		LoggerSwitcher.fine(OLD_LOGGER, LOGGER, () -> "Building initial state for " + this);
		final Path dir = CsvTopicUtils.registerWatcherOnParentDirectory(this.getWatcherService(), this, file);
		final var resolvedFile = dir.resolve(file.getFileName());
		if (Files.isRegularFile(resolvedFile)) {
			return Collections.singleton(resolvedFile);
		} else {
			// The initial file no longer exists
			return null;
		}
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName()
				+ " (" + "topic=" + this.topic + ", file=" + this.file + ")";
	}

	/**
	 * Matcher of a specific file.
	 *
	 * <p>{@link SingleFileMatcher} is used by the {@link IWatcherService} to identify
	 * which files have been changed in the source directory.</p>
	 */
	private static class SingleFileMatcher implements PathMatcher {

		protected final String fileName;

		protected SingleFileMatcher(String fileName) {
			this.fileName = fileName;
		}

		@Override
		public boolean matches(final Path path) {
			// The file paths are not always absolute,
			// so we only compare end with the filename.
			return path != null && path.endsWith(fileName);
		}
	}

}
