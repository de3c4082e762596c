package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IWatcher;
import com.ixdaro.source.common.api.IWatcherService;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.observability.Observability;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.crac.Core;
import org.crac.Resource;

/**
 * Extension of the {@link WatchService} that notifies processors.
 *
 */
public final class WatcherService implements IWatcherService {

	/** Old logger */
	private static final Logger OLD_LOGGER = Logger.getLogger(WatcherService.class.getName());
	/** Class logger */
	private static final Logger LOGGER = SourceLoggerConstants.WATCHER_LOGGER;
	/** Watchers sequence */
	private static final AtomicLong SEQ = new AtomicLong();
	/** Watch service executor service */
	private final ExecutorService executorService = Context.taskWrapping(Executors.newSingleThreadExecutor());
	/** Watch service */
	private final WatchService watchService;
	/** Registry for notifications */
	private final Map<WatchKey, List<IWatcher>> registry;
	/** The event loop thread */
	WatcherThread watcherThread;
	/** Follow symbolic links when registering sub-directories */
	private boolean followSymbolicLinks;

	/** Watchers that are temporarily paused */
	private final Set<IWatcher> pausedWatchers;

	/** CRaC resource handler */
	private final Resource cracHandler;

	/**
	 * Default constructor.
	 */
	public WatcherService() {
		// Uses the default file system's watch service. Failure to create it becomes
		// UnsupportedOperationException.
		this(getDefaultService());
	}

	/**
	 * Full constructor.
	 *
	 * @param watchService the watch service to use
	 */
	public WatcherService(final WatchService watchService) {
		this.watchService = watchService;
		// Insertion order is kept, so afterRestore re-registers paths in their original
		// registration order.
		this.registry = new LinkedHashMap<>();
		this.followSymbolicLinks = false;
		this.pausedWatchers = ConcurrentHashMap.newKeySet();
		// CRaC handler
		this.cracHandler = new Resource() {
			@Override
			public void beforeCheckpoint(final org.crac.Context<? extends Resource> context) {
				// Nothing to before checkpoint
			}

			@Override
			public void afterRestore(final org.crac.Context<? extends Resource> context) {
				// Copy the map
				final Map<WatchKey, List<IWatcher>> copyRegistry = new LinkedHashMap<>(registry);
				registry.clear();

				// Re-register the paths
				for (final Map.Entry<WatchKey, List<IWatcher>> entry : copyRegistry.entrySet()) {
					final WatchKey key = entry.getKey();
					final List<IWatcher> watchers = entry.getValue();
					for (final IWatcher watcher : watchers) {
						// Rebuilds keys and watcher lists from each old key's watched path.
						register(watcher, (Path) key.watchable());
					}
				}
			}
		};
		Core.getGlobalContext().register(cracHandler);
	}

	private static WatchService getDefaultService() {
		try {
			return FileSystems.getDefault().newWatchService();
		} catch (final IOException e) {
			throw new UnsupportedOperationException("Could not instantiate watch service.", e);
		}
	}

	@Override
	public void registerAll(final IWatcher watcher, final Path path) {
		try {
			if (this.followSymbolicLinks) {
				// Following links limits the walk to 150 levels. The branch below uses
				// walkFileTree's unlimited depth and does not follow links.
				Files.walkFileTree(path,
						Collections.singleton(FileVisitOption.FOLLOW_LINKS),
						150,
						new SimpleFileVisitor<>() {

							@Override
							public FileVisitResult preVisitDirectory(
									final Path dir,
									final BasicFileAttributes attrs) throws IOException {
								// Every directory is registered, including the starting one; plain
								// files are not.
								register(watcher, dir);
								return FileVisitResult.CONTINUE;
							}
						});
			} else {
				Files.walkFileTree(path, new SimpleFileVisitor<>() {

					@Override
					public FileVisitResult preVisitDirectory(
							final Path dir,
							final BasicFileAttributes attrs) throws IOException {
						register(watcher, dir);
						return FileVisitResult.CONTINUE;
					}


				});
			}
		} catch (final IOException e) {
			throw new IxdaRoRuntimeException("Failed registering path " + path + " for watcher " + watcher, e);
		}
	}

	@Override
	public synchronized WatchKey register(final IWatcher watcher, final Path path) {
		try {
			// We are only interested by deletion, creation and update.
			LoggerSwitcher.fine(OLD_LOGGER, LOGGER, () -> "Registering " + watcher + " for path " + path);
			// Registering a path already registered with this service returns the existing key, so
			// several watchers can share one key and its list.
			final WatchKey key = path.register(
					watchService,
					StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_MODIFY,
					StandardWatchEventKinds.ENTRY_DELETE);

			final List<IWatcher> watchers =
					this.registry.computeIfAbsent(key, __ -> new CopyOnWriteArrayList<>());

			// Registering the same watcher twice for one key does not make it notify twice.
			if (!watchers.contains(watcher)) {
				watchers.add(watcher);
			}

			// The event loop starts on the first registration and again after close has cleared
			// it. It is submitted to the single-thread executor and runs there; it is not started
			// as its own thread.
			if (watcherThread == null) {
				watcherThread = new WatcherThread();
				executorService.submit(watcherThread);
			}
			return key;
		} catch (final IOException e) {
			throw new IxdaRoRuntimeException("Failed registering path " + path + " for watcher " + watcher, e);
		}
	}

	@Override
	public synchronized void unregister(final IWatcher watcher) {
		final Iterator<Map.Entry<WatchKey, List<IWatcher>>> iterator = registry.entrySet().iterator();
		while (iterator.hasNext()) {
			final Map.Entry<WatchKey, List<IWatcher>> watchEntry = iterator.next();
			final List<IWatcher> watchers = watchEntry.getValue();
			// The key is cancelled only when its last watcher leaves. Removal goes through the
			// iterator to avoid a concurrent modification.
			if (watchers.remove(watcher) && watchers.isEmpty()) {
				iterator.remove();

				// Do not watch this watchable anymore.
				final WatchKey key = watchEntry.getKey();
				key.cancel();
			}
		}
	}

	/**
	 * @return the {@link WatchKey} registry of the service
	 */
	public Map<WatchKey, List<IWatcher>> getRegistry() {
		// Returns the live map, not a copy.
		return registry;
	}

	/**
	 * If true, symbolic links are followed when registering the sub-directories of a path.
	 *
	 * @param followSymbolicLinks the followSymbolicLinks to set
	 */
	public void setFollowSymbolicLinks(final boolean followSymbolicLinks) {
		this.followSymbolicLinks = followSymbolicLinks;
	}

	/**
	 * Loop to process {@link WatchEvent}s.
	 */
	private boolean eventLoop() {
		try {

			// Waits for the next event.
			final WatchKey key = watchService.poll(60, TimeUnit.SECONDS);

			if (key != null) {
				return processEvents(key);
			} else {
				LoggerSwitcher.fine(OLD_LOGGER, LOGGER, () -> "Watcher loop complete without event: " + this);
			}
			// Start the loop again
			return true;
		} catch (final ClosedWatchServiceException e) {
			// Stop when the watch service is closed
			LoggerSwitcher.fine(
					OLD_LOGGER,
					LOGGER,
					() -> "Watcher service was closed when WatchService while waiting: " + this);
		} catch (final InterruptedException e) {
			LoggerSwitcher.warning(OLD_LOGGER, LOGGER, () -> "Watcher service interrupted: " + this, e);
			// Restores the interrupt flag. The false return below ends the loop.
			Thread.currentThread().interrupt();
		} catch (final Throwable t) {
			// Any other failure also ends the loop.
			LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () -> "Watcher process throws exception: ", t);
		}
		return false;
	}

	/**
	 * Processes the pending {@link WatchEvent}s of a key within a tracing span.
	 */
	private boolean processEvents(final WatchKey key) {
		final Span span = Observability.getSpanBuilder("Watcher service processing events").startSpan();
		try (final Scope scope = span.makeCurrent()) {
			final List<WatchEvent<?>> events = key.pollEvents();
			span.setAttribute("number-events", Long.toString(events.size()));
			return doProcessEvents(key, events);
		} catch (final Throwable t) {
			span.recordException(t).setStatus(StatusCode.ERROR);
			// Rethrown after being recorded on the span, so eventLoop still sees the failure and
			// stops.
			throw t;
		} finally {
			span.end();
		}
	}

	private boolean doProcessEvents(final WatchKey key, final List<WatchEvent<?>> events) {
		final Path base = (Path) key.watchable();
		final Collection<IWatcher> watchers;
		// Read under the lock that register and unregister hold. Each list is copy-on-write, so
		// iterating it below tolerates concurrent changes.
		synchronized (WatcherService.this) {
			watchers = registry.get(key);
		}

		if (watchers == null || watchers.isEmpty()) {
			// Events of a key whose watchers were all unregistered are dropped.
			LoggerSwitcher.fine(OLD_LOGGER, LOGGER, () -> "No watcher is registered for " + key.watchable());
			return true;
		} else {

			for (final IWatcher watcher : watchers) {
				try {
					// Events for a paused watcher are dropped, not buffered. The key is still
					// reset below, so those events are lost to that watcher.
					if (!this.pausedWatchers.contains(watcher)) {
						watcher.process(base, events);
					} else {
						LoggerSwitcher.fine(
								OLD_LOGGER,
								LOGGER,
								() -> "Paused watcher for base path " + base + " found. Skipping.");
					}
				} catch (final Exception ex) {
					// Thrown by one of the watchers, ignore it, but still handle the sibling
					// watchers
					LoggerSwitcher.severe(
							OLD_LOGGER,
							LOGGER,
							() -> "Watcher process throws exception: " + this + " for " + base,
							ex);
				}
			}

			// If reset reports the key as no longer valid, only this directory stops being watched
			// and the loop continues.
			key.reset();
			return true;
		}
	}

	@Override
	public void pauseWatcher(final IWatcher watcher) {
		this.pausedWatchers.add(watcher);
	}

	@Override
	public void resumeWatcher(final IWatcher watcher) {
		this.pausedWatchers.remove(watcher);
	}

	@Override
	public boolean isWatcherPaused(final IWatcher watcher) {
		return this.pausedWatchers.contains(watcher);
	}

	@Override
	public synchronized void close() throws IOException {
		if (this.watcherThread != null) {
			// Sets the stop flag before closing the service. Closing makes a pending poll throw
			// ClosedWatchServiceException, so the loop ends without waiting out the 60-second
			// timeout.
			this.watcherThread.terminate();
			this.watcherThread = null;
		}
		this.watchService.close();
		this.executorService.shutdown();
	}


	@Override
	public String toString() {
		if (this.watcherThread != null) {
			return this.watcherThread.getName();
		}
		// Without a thread, reports the next sequence number, which is the name the next loop
		// would get.
		return "watcher-service-" + SEQ.get();
	}

	/**
	 * @return the pausedWatchers
	 */
	public Set<IWatcher> getPausedTopics() {
		return pausedWatchers;
	}

	/**
	 * Watcher thread that makes sure that it's daemon because it runs into eventloop that never
	 * stops
	 */
	protected class WatcherThread extends Thread {

		/** Stopping flag */
		protected volatile boolean done = false;

		public WatcherThread() {
			// Names are numbered from the shared sequence, starting at watcher-service-0.
			super("watcher-service-" + SEQ.getAndIncrement());
			this.setDaemon(true);
		}

		@Override
		public void run() {
			// Stops when terminate has been called or when eventLoop reports failure.
			while (!done && eventLoop()) {
				// nothing to do
			}
		}

		/** Stops the event loop after the current iteration. */
		public void terminate() {
			this.done = true;
		}
	}
}
