package com.ixdaro.source.csv.api;

import com.ixdaro.source.common.api.IWatcherService;
import com.ixdaro.source.common.api.impl.WatcherService;
import com.ixdaro.source.csv.private_.CsvTopicUtils;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import jakarta.annotation.Nullable;

import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Factory for {@link ICsvTopic csv topics}.
 *
 * <p>Instances of this class wrap a {@link WatcherService}. After use, it is thus necessary to
 * close this object.
 *
 * @see ICsvTopic
 * @see #createTopic(String, ICsvParserConfiguration, String...)
 */
public final class FileSystemCsvTopicFactory implements AutoCloseable {

  /**
   * Prefix of a path pattern using glob syntax.
   */
  private static final String GLOB = "glob:";
  /**
   * Prefix of a path pattern using regex syntax.
   */
  private static final String REGEX = "regex:";
  /**
   * The filesystem-dependent path separator: e.g., '/' in Un*xes, '\' in Windows.
   */
  private static final String SEPARATOR = FileSystems.getDefault().getSeparator();


  /**
   * The watcher service to use for notification of events in directories. Needed if there is at
   * least one {@link DirectoryCsvTopic}.
   */
  private final WatcherService watcherService;

  /**
   * Constructor.
   *
   * @param watcherServiceFollowsSymbolicLinks Whether the watcher service shall follow symbolic
   *                                           links.
   */
  public FileSystemCsvTopicFactory(final boolean watcherServiceFollowsSymbolicLinks) {
    // Each factory owns its watcher service, and close() closes it. Every topic created by this
    // factory shares it.
    this.watcherService = new WatcherService();
    this.watcherService.setFollowSymbolicLinks(watcherServiceFollowsSymbolicLinks);
  }

  /** Constructor for classes who don't use the watcher service. */
  private FileSystemCsvTopicFactory() {
    // Topics created by this factory receive a null watcher service.
    this.watcherService = null;
  }

  /**
   * Returns a topic factory that doesn't need nor use a {@link WatcherService}.
   *
   * @return a new topic factory.
   */
  public static FileSystemCsvTopicFactory withoutWatcherService() {
    return new FileSystemCsvTopicFactory();
  }

  /**
   * Getter on watcher service to be able to manage it (especially stop or start it).
   *
   * @return the watcher service if it exists, null otherwise
   */
  public @Nullable IWatcherService getWatcherService() {
    // Returns null for a factory built by withoutWatcherService().
    return this.watcherService;
  }

  /**
   * Creates a topic of the appropriate type depending on the given path and returns it.
   *
   * @param topic        The name of the topic
   * @param parserConfig parser config
   * @param paths        The paths (full name) of the roots of the topic. They can be a single
   *                     directory, or one or several files.
   * @return The topic
   */
  public ICsvTopic<Path> createTopic(
      final String topic,
      final ICsvParserConfiguration parserConfig,
      final String... paths) {
    // An empty varargs call is rejected before any path is resolved.
    if (paths.length == 0) {
      throw new IllegalArgumentException("You must provide at least one path.");
    }
    // Files.isDirectory is false for a path that does not exist, so a missing single path becomes
    // a SingleFileCsvTopic. A single directory gets no path matcher.
    if (paths.length == 1) {
      final Path resolvedPath = resolvePath(paths[0]);
      if (Files.isDirectory(resolvedPath)) {
        return new DirectoryCsvTopic(topic, parserConfig, resolvedPath, null, this.watcherService);
      } else {
        return new SingleFileCsvTopic(topic, parserConfig, resolvedPath, this.watcherService);
      }
    }
    else {
      // The Set drops paths that are equal after resolution, so passing "a.csv" twice yields one
      // file. The input order is not kept.
      Set<Path> filePaths =
          Arrays.stream(paths).map(FileSystemCsvTopicFactory.this::resolvePath).collect(Collectors.toSet());
      // The all-directories check runs first, so that case gets its own message. The mixed check
      // then catches any single directory among files.
      if (filePaths.stream().allMatch(path -> Files.isDirectory(path))) {
        throw new IxdaRoRuntimeException("You cannot use several directories to create a topic.");
      }
      if (filePaths.stream().anyMatch(path -> Files.isDirectory(path))) {
        throw new IxdaRoRuntimeException("You cannot mix directories and files to create a topic.");
      }
      return MultipleFilesCsvTopic.createFromPaths(topic, parserConfig, filePaths, this.watcherService);
    }
  }

  /**
   * Directory-only variant with an optional file filter. A path that is not an existing directory
   * raises IllegalArgumentException.
   */
  public ICsvTopic<Path> createDirectoryTopic(
      final String topic,
      final ICsvParserConfiguration parserConfig,
      final String path,
      final @Nullable String pathMatcherSyntaxAndPattern
  ) throws IllegalArgumentException {
    final Path resolvedPath = this.resolvePath(path);
    if (Files.isDirectory(resolvedPath)) {
        return new DirectoryCsvTopic(
            topic,
            parserConfig,
            resolvedPath,
            resolvedPathMatcher(resolvedPath, pathMatcherSyntaxAndPattern),
            this.watcherService);  
    }
    else {
      throw new IllegalArgumentException("You cannot create a directory topic"
        + " with a path that does not represent a directory: " + path + ".");
    }
  }

  /**
   * Same checks as createDirectoryTopic, but the topic gets a polling delay in milliseconds
   * instead of this factory's watcher service.
   */
  public ICsvTopic<Path> createPollingDirectoryTopic(
      final String topic,
      final ICsvParserConfiguration parserConfig,
      final String path,
      final @Nullable String pathMatcherSyntaxAndPattern,
      final int pollingDelayInMs
  ) throws IllegalArgumentException {
    final Path resolvedPath = this.resolvePath(path);
    if (Files.isDirectory(resolvedPath)) {
        return new DirectoryCsvTopic(
            topic,
            parserConfig,
            resolvedPath,
            resolvedPathMatcher(resolvedPath, pathMatcherSyntaxAndPattern),
            pollingDelayInMs);  
    }
    else {
      throw new IllegalArgumentException("You cannot create a directory topic"
        + " with a path that does not represent a directory: " + path + ".");
    }
  }

  /**
   * Creates a {@link PathMatcher} from the resolved path of the root directory and an optional
   * pattern using the syntax <i>syntax:pattern</i>.
   * <ul>
   * <li>When no pattern is provided, no path matcher is created.</li>
   * <li>Otherwise, the pattern is scoped to the resolved path of the root directory like this: {@code <resolvedPathOfRootDir> + <separator> + <pattern>}.
   * </ul>
   * <p>
   * We use the default {@code glob:} syntax if no prefix is specified in the provided pattern.
   *
   * @param resolvedPath The resolved path of the root directory.
   * @param pattern Optional pattern, prefixed by {@code glob:} or {@code regex:}.
   * @return A path matcher that matches the files in the directory scoped based on the pattern if provided.
   */
  private static PathMatcher resolvedPathMatcher(final Path resolvedPath, final @Nullable String pattern) {
    // With no pattern there is no matcher, and the topic receives null.
    if (pattern == null) {
      return null;
    }
    final String matcherPattern;
    if (pattern.startsWith(GLOB)) {
      matcherPattern = GLOB + (resolvedPath + SEPARATOR).replace("\\", "/") + pattern.substring(GLOB.length());
    }
    else if (pattern.startsWith(REGEX)) {
      // Only the root and separator are quoted, so their characters match literally while the
      // caller's regex stays active. Example: "/data" with "regex:.*\.csv" gives
      // "regex:\Q/data/\E.*\.csv".
      matcherPattern = REGEX + Pattern.quote(resolvedPath + SEPARATOR) + pattern.substring(REGEX.length());
    }
    else {
      // Without a recognised prefix the whole string is a glob, so any other "syntax:" prefix
      // becomes part of the pattern.
      matcherPattern = GLOB + (resolvedPath + SEPARATOR).replace("\\", "/") + pattern;
    }
    return FileSystems.getDefault().getPathMatcher(matcherPattern);
  }

  /**
   * Resolves a path using the classloader and the class path if necessary. If the path is resolved using the class
   * path, then it is mapped to the actual file path used by the file system.
   *
   * @param path a file-system path or a class-path
   * @return a resolved path
   */
  private Path resolvePath(final String path) {
    // The class-path lookup is tried first. Only when it yields no URL is the string used as a
    // file-system path.
    final ClassLoader classLoader = this.getClass().getClassLoader();
    final URL url = CsvTopicUtils.resolvePathFromClassPath(path, classLoader);
    // Paths.get(URI) needs a file-system provider for the URL's scheme. A file: URL maps onto the
    // default file system.
    return (url != null) ? Paths.get(URI.create(url.toExternalForm())) : Paths.get(path);
  }

  @Override
  public void close() throws Exception {
    // A factory created without watcher service has nothing to close
    if (this.watcherService != null) {
      this.watcherService.close();
    }
  }

}
