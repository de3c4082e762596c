package com.selsaren.msg.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.msg.IWatcher;
import com.selsaren.msg.IWatcherService;

import io.opentelemetry.context.Context;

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
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dispatches file-system events to watchers. Directories are registered against one WatchService,
 * and all event handling runs on a single background task that starts on the first registration.
 */
public class WatcherService implements IWatcherService {

	private static final Logger LOGGER = Logger.getLogger(WatcherService.class.getName());

	/** Running sequence */
	protected static final AtomicLong SEQ = new AtomicLong();

	/**
	 * Executor service for {@link WatcherThread}.
	 * Do not provide more than a single thread, we want to execute all watchers sequentially.
	 */
	private ExecutorService executorService = Context.taskWrapping(
			Executors.newSingleThreadExecutor());

	/**
	 * Java watcher service based on FS events.
	 */
	protected final WatchService watchService;

	/**
	 * Watcher registry {@link WatchKey} --> {@link IWatcher}
	 */
	protected final Map<WatchKey, List<IWatcher>> registry;

	/**
	 * Background thread watching for changes on filesystem.
	 */
	protected WatcherThread watcherThread;

	/**
	 * if set to true, symbolic links are followed
	 * by the walk of {@link #registerAll(IWatcher, Path)}.
	 * <p>
	 * if set to false (the default), symbolic links are not followed.
	 */
	protected boolean followSymbolicLinks;

	/**
	 * Paused Watchers
	 */
	protected Set<IWatcher> pausedWatchers;

	/**
	 * Constructor. Will use default {@link WatchService} implementation.
	 */
	public WatcherService() {
		this(getDefaultService());
	}

	/**
	 * Constructor.
	 *
	 * @param watchService
	 */
	public WatcherService(final WatchService watchService) {
		this.watchService = watchService;
		this.registry = new LinkedHashMap<>();
		this.followSymbolicLinks = false;
		this.pausedWatchers = ConcurrentHashMap.newKeySet();
	}

	/**
	 * @return the default {@link WatchService} implementation.
	 */
	protected static WatchService getDefaultService() {
		// Allocate service
		try {
			return FileSystems.getDefault().newWatchService();
		} catch (IOException e) {
			// The IOException is rethrown unchecked so that the no-argument constructor needs no
			// throws clause.
			throw new UnsupportedOperationException("Could not instantiate watch service.", e);
		}
	}

	@Override
	public void registerAll(final IWatcher watcher, final Path path) {
		try {
			if (followSymbolicLinks) {
				// With links followed, directories more than 150 levels below the root are not
				// visited, so they are not registered.
				Files.walkFileTree(
						path,
						Collections.singleton(FileVisitOption.FOLLOW_LINKS),
						150,
						new SimpleFileVisitor<Path>() {
							@Override
							public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs)
									throws IOException {
								// Every directory, including the root, is registered before its
								// entries are visited. Files are never registered on their own.
								register(watcher, dir);
								return FileVisitResult.CONTINUE;
							}
						});
			} else {
				// Without FOLLOW_LINKS, a link to a directory is visited as a file, so its target
				// is not registered.
				Files.walkFileTree(
						path,
						new SimpleFileVisitor<Path>() {
							@Override
							public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException {
								register(watcher, dir);
								return FileVisitResult.CONTINUE;
							}
						});
			}
		} catch (final IOException e) {
			e.printStackTrace();
			throw new IxdaRoRuntimeException("Failed registering path " + path + " for watcher " + watcher, e);
		}
	}

	/**
	 * Registering the same directory again returns the same key from the WatchService. The
	 * existing registry entry is then reused, and a watcher already in its list is not added
	 * twice.
	 */
	@Override
	public synchronized WatchKey register(final IWatcher watcher, final Path path) {
		try {
			LOGGER.log(Level.FINE, "Registering " + watcher + " for path " + path);
			// Register watcher
			final WatchKey key = path.register(
					this.watchService,
					StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_MODIFY,
					StandardWatchEventKinds.ENTRY_DELETE);

			// Update registry
			List<IWatcher> watchers = this.registry.get(key);
			if (watchers == null) {
				// Copy-on-write lets the event loop iterate this list outside the lock while
				// register or unregister change it.
				watchers = new CopyOnWriteArrayList<>();
				this.registry.put(key, watchers);
			}

			// Prevent from adding twice the same watcher
			if (!watchers.contains(watcher)) {
				watchers.add(watcher);
			}

			// Initialize thread
			if (this.watcherThread == null) {
				// Launch background thread
				this.watcherThread = new WatcherThread();
				// The loop is submitted only once. The executor has a single thread, so at most
				// one loop runs and watchers are called one at a time.
				this.executorService.submit(this.watcherThread);
			}

			return key;
		} catch (final IOException e) {
			throw new IxdaRoRuntimeException("Failed registering path " + path + " for watcher " + watcher, e);
		}
	}

	@Override
	public synchronized void unregister(final IWatcher watcher) {
		final Iterator<Map.Entry<WatchKey, List<IWatcher>>> iterator = this.registry.entrySet().iterator();
		while (iterator.hasNext()) {
			final Map.Entry<WatchKey, List<IWatcher>> watchEntry = iterator.next();
			final List<IWatcher> watchers = watchEntry.getValue();
			// A key is cancelled and dropped only when its last watcher leaves. Other watchers on
			// the same directory keep receiving events.
			if (watchers.remove(watcher) && watchers.isEmpty()) {
				iterator.remove();
				final WatchKey key = watchEntry.getKey();
				key.cancel();
			}
		}
	}

	/**
	 * @return the watcher registry for each directory.
	 */
	public Map<WatchKey, List<IWatcher>> getRegistry() {
		return this.registry;
	}

	/**
	 * Sets whether to follow symbolic links during the walk in {@link #registerAll(IWatcher, Path)}.
	 */
	public void setFollowSymbolicLinks(final boolean followSymbolicLinks) {
		this.followSymbolicLinks = followSymbolicLinks;
	}

	/**
	 * Perform an event loop and alert registered watchers.
	 *
	 * @return true to continue looping, false otherwise.
	 */
	protected boolean eventLoop() {
		try {
			// The 60-second timeout lets the loop re-check the done flag, since terminate does not
			// interrupt this wait.
			final WatchKey key = this.watchService.poll(60, TimeUnit.SECONDS);
			if (key != null) {
				final Path base = (Path) key.watchable();
				final List<WatchEvent<?>> events = key.pollEvents();
				final Collection<IWatcher> watchers;
				// Synchronize on this to prevent loosing key if unregister method is called.
				synchronized (this) {
					watchers = this.registry.get(key);
				}

				if (watchers != null && !watchers.isEmpty()) {
					for (final IWatcher watcher : watchers) {
						try {
							if (!this.pausedWatchers.contains(watcher)) {
								// Every watcher of a key receives the same event list. An
								// exception from one is logged and does not stop the others.
								watcher.process(base, events);
							} else {
								LOGGER.log(Level.FINE, "Paused watcher for base path " + base + " found. Skipping.");
							}
						} catch (final Exception ex) {
							LOGGER.log(Level.SEVERE, "Watcher process throws exception: " + this + " for " + base, ex);
						}
					}

					// If reset reports the key as no longer valid, only this directory stops
					// being watched and the loop continues.
					key.reset();
					return true;
				} else {
					// Events of a key whose watchers were all unregistered are dropped.
					LOGGER.log(Level.FINE, "No watcher is registered for " + key.watchable());
					return true;
				}
			} else {
				LOGGER.log(Level.FINE, "Watcher loop complete without event: " + this);
				return true;
			}
		} catch (final ClosedWatchServiceException e) {
			// This is the normal exit when close() shuts the service while poll is waiting.
			LOGGER.log(Level.FINE, "Watcher service was closed when WatchService while waiting: " + this);
			return false;
		} catch (final InterruptedException e) {
			LOGGER.log(Level.WARNING, "Watcher service interrupted: " + this, e);
			return false;
		} catch (final Throwable t) {
			LOGGER.log(Level.SEVERE, "Watcher process throws exception: ", t);
			return false;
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
			// terminate only sets a flag. The loop exits after the next poll returns, or at once
			// because the service is closed below.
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
		// Before any registration, this shows the number the next thread name will take.
		return "watcher-service-" + SEQ.get();
	}

	/**
	 * @return a set of topics that are paused by their watcher
	 */
	public Set<IWatcher> getPausedTopics() {
		return this.pausedWatchers;
	}

	/**
	 * Thread running the service event loop.
	 */
	protected class WatcherThread extends Thread {
		protected volatile boolean done = false;

		public WatcherThread() {
			// This object only runs as a task on the executor. Its name identifies the service in
			// log messages.
			super("watcher-service-" + SEQ.getAndIncrement());
			this.setDaemon(true);
		}

		/**
		 * Loops until terminate is called or eventLoop returns false.
		 */
		@Override
		public void run() {
			while (!this.done && eventLoop());
		}

		public void terminate() {
			this.done = true;
		}

	}
}
