package com.selsaren.msg.csv.filesystem.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.msg.IListenerKey;
import com.selsaren.msg.IWatcher;
import com.selsaren.msg.IWatcherService;
import com.selsaren.msg.csv.ICSVParserConfiguration;
import com.selsaren.msg.csv.ICsvDataProvider;
import com.selsaren.msg.csv.IFileEvent;
import com.selsaren.msg.csv.IFileListener;
import com.selsaren.msg.csv.impl.ACSVTopic;
import com.selsaren.msg.csv.impl.OverflowException;
import com.selsaren.util.impl.QfsFiles;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base implementation class for all file system based CSV topics.
 * <p>
 * When an {@link IWatcherService} is provided, the topic is notified of the changes in the
 * watched directories through {@link #process(Path, List)}. Otherwise the topic relies on
 * polling.
 * <p>
 * The topic implements the {@link IWatcher} interface in order to be registered to the
 * {@link IWatcherService}.
 *
 * @see IWatcherService
 */
public abstract class AFileSystemCSVTopic extends ACSVTopic<Path> implements IWatcher {

	/** Class logger. */
	private static final Logger LOGGER = Logger.getLogger(AFileSystemCSVTopic.class.getName());

	/** The path matcher to apply */
	protected PathMatcher matcher;

	/**
	 * The event watch service, null if the topic is not watched.
	 */
	protected IWatcherService watcherService;

	/**
	 * Constructor with a {@link IWatcherService}. If <code>watcherService</code> is
	 * <code>null</code>, then this topic will not be watched.
	 *
	 * @param topic
	 *            the desired name of the topic.
	 * @param parserConfiguration
	 *            the parser CSV file format configuration.
	 * @param matcher
	 *            a {@link PathMatcher} to apply on the file name.
	 * @param watcherService
	 *            the {@link IWatcherService}.
	 * @see IWatcherService
	 */
	protected AFileSystemCSVTopic(
			final String topic,
			final ICSVParserConfiguration parserConfiguration,
			final PathMatcher matcher,
			IWatcherService watcherService) {
		// A polling delay of 0 marks the topic as event driven, which is what listen and close
		// test instead of checking the watcher service alone.
		super(topic, parserConfiguration, 0);
		this.matcher = matcher;
		this.watcherService = watcherService;
	}

	/**
	 * Constructor with a polling delay.
	 *
	 * @param topic
	 *            the desired name of the topic.
	 * @param parserConfiguration
	 *            the parser CSV file format configuration.
	 * @param matcher
	 *            a {@link PathMatcher} to apply on the file name.
	 * @param pollingDelayInMs
	 *            the desired delay in milliseconds between consecutive polls.
	 */
	protected AFileSystemCSVTopic(
			final String topic,
			final ICSVParserConfiguration parserConfiguration,
			final PathMatcher matcher,
			int pollingDelayInMs) {
		super(topic, parserConfiguration, pollingDelayInMs);
		this.matcher = matcher;
	}

	/**
	 * Gets the {@link IWatcherService} used to watch the folders of the topic.
	 * @return the watcher service.
	 */
	public IWatcherService getWatcherService() {
		return watcherService;
	}

	/**
	 * Sets the path matcher to apply to this topic.
	 *
	 * @param matcher
	 *            the path matcher to set.
	 */
	public void setMatcher(final PathMatcher matcher) {
		this.matcher = matcher;
	}

	@Override
	public IListenerKey listen(
			IFileListener<Path> listener) {
		// Only a watched topic with no polling gets an immediate poll here, so a new listener sees
		// the state already pending before any further watch event; otherwise the parent class
		// handles registration.
		if (pollingDelayInMs == 0 && watcherService != null) {
			// Poll and registration happen under the same lock as process, so no event can slip in
			// between the first poll and the listener being added.
			synchronized (lock) {
				final IFileEvent<Path> event = poll();
				if (event != null) {
					listener.onEvent(this, event);
				}
				return new ListenerKey(listener);
			}
		} else {
			return super.listen(listener);
		}
	}

	/**
	 * Method called by the {@link IWatcherService} when an event is detected on a registered path and for a given {@link IWatcher}.
	 */
	@Override
	public void process(
			Path base,
			List<WatchEvent<?>> events) {
		// The lock serialises watcher callbacks with listen and reset, so the pending state is
		// never merged and polled at the same time.
		synchronized (lock) {
			try {
				updatePendingState(base, events);

				LOGGER.fine("The merged state is " + pending);

				// Without listeners the events stay merged in the pending state until a listener
				// polls them.
				if (!listeners.isEmpty()) {
					final IFileEvent<Path> event = poll();
					LOGGER.fine("The event happened " + event);
					if (event != null) {
						for (IFileListener<Path> listener : listeners) {
							listener.onEvent(this, event);
						}
					}
				}
			} catch (OverflowException e) {
				// A overflow event requires to perform a differential loading
				LOGGER.warning("Received overflow event for topic " + this + " . Differential reload of the topic triggered (WARNING: differential reload is based on filesystem lastModifiedTime of files. ");
				// An overflow means events were lost, so the pending state can no longer be
				// trusted and the topic falls back to comparing modification times.
				differentialReload();
			} catch (Throwable t) {
				// This is an unexpected error. There are no particular event to process here but we need to trace the unexpected error before re-throwing
				LOGGER.log(
						Level.WARNING,
						"An error occurred when processing events of path " + base + ".\nthis.pending=" + pending,
						t);
				// Any other error is logged with the pending state and then rethrown to the
				// watcher service unchanged.
				throw t;
			}
		}
	}

	@Override
	public long getLastModifiedTime(Path path) {
		return QfsFiles.getLastModifiedTime(path);
	}

	@Override
	protected ICsvDataProvider<Path> createCSVDataProvider(
			Path identifier,
			ResourceStatus status)
			throws IOException {
		// A deleted file can no longer be read, so its info is built from the path alone with null
		// attributes and a null modification time.
		if (status == ResourceStatus.DELETED) {
			return new PathCsvDataProvider(new FileSystemFileInfo(
					identifier,
					null,
					identifier.getFileName().toString(),
					identifier.toString(),
					null));
		} else {
			return new PathCsvDataProvider(new FileSystemFileInfo(identifier));
		}
	}

	/**
	 * Recursively adds the files in the directory to the initial state.
	 * @param initialState the mutable initial state to enrich.
	 * @param directory the directory to use for enrichment.
	 * @throws IOException thrown with read errors when accessing a file.
	 */
	protected void addToInitialState(
			Set<Path> initialState,
			Path directory) throws IOException {
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
			for (Path path : stream) {
				if (Files.isRegularFile(path)) { /* regular files only */
					// The matcher is optional; a null matcher accepts every file that
					// isMatchedFile accepts.
					if (isMatchedFile(path) && (matcher == null || matcher.matches(path))) {
						initialState.add(path);
					}
				} else {
					// Anything that is not a regular file is treated as a directory and scanned
					// recursively; a missing entry ends in the NoSuchFileException branch.
					addToInitialState(initialState, path);
				}
			}
		} catch (DirectoryIteratorException ex) {
			// The directory stream wraps read errors during iteration, so the cause is unwrapped
			// to honour the IOException contract.
			throw (IOException) ex.getCause();
		} catch (NoSuchFileException e) {
			// Ignore if the directory is not found.
		}
	}

	/**
	 * Tells whether the given path is a file to take into account.
	 * @param path the path to test.
	 * @return true if file is matched, false otherwise.
	 */
	protected boolean isMatchedFile(Path path) {
		return Files.isRegularFile(path);
	}

	/**
	 * Updates the internal structures tracking the stated of files in the
	 * directory.
	 * This is done by a {@link WatchEvent} event which is easier to read than a
	 * full directory scan (which needs an iteration over all files in the
	 * directory and resolving the last modified time of each file).
	 * @param base the base path on which changes occurred
	 * @param events the list of events to consider for pending state update
	 *
	 * @throws OverflowException exception thrown in case of {@link StandardWatchEventKinds#OVERFLOW}
	 */
	protected void updatePendingState(Path base, List<WatchEvent<?>> events) throws OverflowException {
		// A null base cannot resolve event contexts, so the whole batch is dropped with only a
		// warning.
		if (base == null) {
			LOGGER.warning("Unable to update the pending state with a null base path");
			return;
		}

		// Temp structures for the events
		final Set<Path> committed = this.committed.keySet();
		// Merging happens in two phases: the events are first sorted into temporary sets, then
		// those sets are reconciled with the pending and committed state.
		if (events != null && !events.isEmpty()) {
			final Set<Path> createdTmp = new LinkedHashSet<>();
			final Set<Path> modifiedTmp = new LinkedHashSet<>();
			final Set<Path> deletedTmp = new LinkedHashSet<>();

			for (WatchEvent<?> event : events) {
				WatchEvent.Kind<?> kind = event.kind();
				// One overflow aborts the whole batch, including events already sorted, because
				// the caller reloads everything anyway.
				if(kind == StandardWatchEventKinds.OVERFLOW){
					throw new OverflowException("Topic " + this.topic + "received OVERFLOW event during update of pending state");
				}
				final Path context = (Path) event.context();
					if (context == null) {
						// Cannot process the event
						LOGGER.severe("Unable to process event  with a null context. Event kind : " + kind + " on topic " + this.getName() + "(base path " + base + ")");
						continue;
					}
				final Path path;
				try {
					// Watch event contexts are relative to the watched directory, so they must be
					// resolved against base to match the paths in the pending and committed state.
					path = base.resolve(context);
				} catch (Throwable t) {
					LOGGER.log(
							Level.WARNING,
							"An error occurred when trying to resolve the path (base=" + base + ", context=" + context + ")",
							t);
					continue;
				}

				// Logging
				if (LOGGER.isLoggable(Level.FINE)) {
					try {
						final long lastModifiedTime = Files.getLastModifiedTime(path).toMillis();
						LOGGER.fine("kind " + kind + " path " + path + " time " + lastModifiedTime);
					} catch (IOException ex) {
						if (LOGGER.isLoggable(Level.FINEST)) {
							LOGGER.log(Level.FINEST, "Cannot read modified time for " + path, ex);
						}
					}
				}

				// SET-BASED LOGIC
				// We handle the creation of files that match the pattern matcher
				// or created directories that we have to watch
				if (matcher != null && !matcher.matches(path)) {
					// All events are filtered by their path property in terms of the {@link PathMatcher} pattern
					continue;
				} else if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
					// A new directory is scanned before it is registered, so files copied into it
					// before the watch starts are still reported as created.
					if (Files.isDirectory(path)) {
						// Directories here are folders created while the topic is watched.
						try {
							// The directory's initial state is added to the lists of files that are "created".
							// Any already existing file in the new directory is considered as a "new" file.
							Set<Path> subFolderFiles = new LinkedHashSet<>();
							addToInitialState(subFolderFiles, path);
							createdTmp.addAll(subFolderFiles);
							// The cast selects the IWatcher overload of registerAll.
							watcherService.registerAll((IWatcher) this, path);
						} catch (IOException ex) {
							if (LOGGER.isLoggable(Level.FINEST)) {
								LOGGER.log(Level.FINEST, "Failed to register new directory to watch " + path, ex);
							}
						}
					} else {
						// A file has been created
						createdTmp.add(path);
					}
				} else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
					// Directory modifications are ignored because only the files inside them are
					// loaded.
					if (!Files.isDirectory(path)) {
						// The temp list takes care of the correct filtering
						modifiedTmp.add(path);
					}
				} else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
					deletedTmp.add(path);
				}
			}

			// Updates the pending state
			Collection<Path> created = pending.getCreated();
			Collection<Path> modified = pending.getModified();
			Collection<Path> deleted = pending.getDeleted();
			// The sets are put back into the pending state so the merges below can change them in
			// place.
			pending.setCreated(created = created == null ? new LinkedHashSet<>() : created);
			pending.setModified(modified = modified == null ? new LinkedHashSet<>() : modified);
			pending.setDeleted(deleted = deleted == null ? new LinkedHashSet<>() : deleted);

			// Merging creation logic
			for (Iterator<Path> it = createdTmp.iterator(); it.hasNext();) {
				final Path path = it.next();

				// A created path is not kept in the temp modified
				modifiedTmp.remove(path);

				// If it was deleted and it became moved back to created or modified, we only consider a created|modified event
				if (deleted.contains(path)) {
					deleted.remove(path);
					modifiedTmp.add(path);
					it.remove();
				} else if (committed.contains(path)) {
					// It was created but came back
					it.remove();
					modifiedTmp.add(path);
				}
			}

			// Merging modification logic - One modification when creation is pending means modification goes into creation
			for (Iterator<Path> it = modifiedTmp.iterator(); it.hasNext();) {
				final Path path = it.next();
				// A modification of a file not yet committed is promoted to a creation, because
				// the create event may arrive late or be in an earlier batch.
				if (!committed.contains(path)) {
					// Corner case : we modify a non-committed file
					// In all cases there is a CREATE event but it can suffer some delay
					// IMPLICIT MERGE => CREATE + MODIFY = CREATE
					createdTmp.add(path);
					it.remove();
				}
			}

			// Merging deletion logic.
			for (Iterator<Path> it = deletedTmp.iterator(); it.hasNext();) {
				final Path path = it.next();
				// Delete events are checked against the disk because a file replaced quickly can
				// yield a delete for a path that exists again.
				final boolean exists = Files.exists(path);
				if (exists) {
					// No committed entries - Or it has been first created, then deleted and finally created again
					if (!committed.contains(path)) {
						// Created and modified in this batch with no commit: the creation is
						// dropped and only the modification is kept.
						if (createdTmp.contains(path) && modifiedTmp.contains(path)) {
							createdTmp.remove(path);
							modifiedTmp.add(path);
						} else {
							// No committed, not within tmp create
							// IMPLICIT MERGE => MODIFY + DELETE = CREATE
							createdTmp.add(path);
							modifiedTmp.remove(path);
						}
					}

					// The path still exists, so it is not considered deleted
					deleted.remove(path); // Deletion becomes an update
					it.remove();
				} else {
					// If it was created or there is another temp creation the tmp creation is removed
					if (created.contains(path) || createdTmp.contains(path)) {
						it.remove();
						createdTmp.remove(path);
						created.remove(path);
					}
					// If it was modified or there is another temp modification the tmp modification is removed
					if (modified.contains(path) || modifiedTmp.contains(path)) {
						// IMPLICIT MERGE => MODIFY + DELETE = DELETE
						modifiedTmp.remove(path);
						modified.remove(path);
					}
				}
			}

			// The temporary results are added last so that a path appears in at most one of the
			// three sets for this batch.
			created.addAll(createdTmp);
			modified.addAll(modifiedTmp);
			deleted.addAll(deletedTmp);
		}
	}

	@Override
	public void close() throws IOException {
		if (watcherService != null) {
			// Unregistering first stops watch callbacks before the polling thread is torn down.
			watcherService.unregister((IWatcher) this);
		}
		// Shutdown the polling thread
		if (pollingDelayInMs > 0 && scheduler != null) {
			// The running poll is interrupted; the wait below gives in-flight tasks up to one
			// minute to finish.
			scheduledFuture.cancel(true);
			scheduler.shutdown();
			try {
				scheduler.awaitTermination(1, TimeUnit.MINUTES);
			} catch (InterruptedException ex) {
				throw new IxdaRoRuntimeException("Awaited that all polling tasks terminate" + "for one minute", ex);
			}
			scheduledFuture = null;
			scheduler = null;
		}
	}

	@Override
	public void reset() {
		if (watcherService != null) {
			final PendingState<Path> oldState;

			synchronized (lock) {
				oldState = this.pending;
				this.committed.clear();
				this.pending = createPendingState();
				this.listeners.clear();
			}
			logPendingEvents(oldState);
		} else {
			super.reset();
		}
	}
}
