package com.ixdaro.source.csv.private_;

import com.ixdaro.source.common.api.IWatcher;
import com.ixdaro.source.common.api.IWatcherService;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;

import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;

public class CsvTopicUtils {

  private static final Logger OLD_LOGGER = Logger.getLogger(CsvTopicUtils.class.getName());
  private static final Logger LOGGER = SourceLoggerConstants.CSV_LOGGER;

  private CsvTopicUtils() {
  }


  /**
   * Returns the path unchanged if it is already a directory, otherwise the classpath directory of
   * that name; throws IllegalArgumentException if neither exists.
   */
  public static Path resolveDirectory(final Path directory) {
    Path result = directory;
    if (!Files.isDirectory(directory)) {
      // The path may point at a directory in the classpath
      final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
      final URL url = resolvePathFromClassPath(directory.toString(), classLoader);

      // The assignment makes the classpath location the returned path. Paths.get(URI) only
      // succeeds for URIs whose file system is available, such as file: URLs.
      if (url != null && Files.isDirectory(result = Paths.get(
        URI.create(
          url.toExternalForm()))
      )) {
        // The pathFromClasspath is a folder
      } else {
        throw new IllegalArgumentException(
          "'" + directory + "' could not be resolved to a directory.");
      }
    }
    return result;
  }

  /**
   * Returns null when the resource is absent or the lookup throws; the exception is swallowed and
   * only logged at finest level.
   */
  public static URL resolvePathFromClassPath(String path, ClassLoader classLoader) {
    URL url = null;
    try {
      url = classLoader.getResource(path);
    } catch (final Exception e) {
      LoggerSwitcher.finest(
              OLD_LOGGER,
              LOGGER,
              () -> "Suppressed an exception because path '" + path + "' was not found in the classpath.",
              e
      );
    }
    return url;
  }

  /**
   * Registers a monitored (such as a listener) to be notified of changes to the parent directory of
   * a specified file.
   *
   * @param watcherService the service used to register the watcher
   * @param monitored      the {@link IWatcher} to register for monitoring
   * @param file           the file for which the parent directory changes need to be monitored
   * @return the parent directory of the file
   */
  public static Path registerWatcherOnParentDirectory(
    final IWatcherService watcherService,
    final IWatcher monitored,
    final Path file
  ) {

    Path parentDirectory = file.getParent();
    if (parentDirectory == null) {
      parentDirectory = file.toAbsolutePath().getParent();
    }
    parentDirectory = CsvTopicUtils.resolveDirectory(parentDirectory);

    // Without a watcher service nothing is registered, but the parent directory is still resolved
    // and must exist.
    if (watcherService != null) {
      watcherService.register(monitored, parentDirectory);
    }

    return parentDirectory;

  }
}
