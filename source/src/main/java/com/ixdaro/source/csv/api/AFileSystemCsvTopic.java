package com.ixdaro.source.csv.api;

import com.ixdaro.source.common.api.IListenerKey;
import com.ixdaro.source.common.api.IWatcher;
import com.ixdaro.source.common.api.IWatcherService;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.util.FileSystemUtils;

import jakarta.annotation.Nullable;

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

import lombok.Generated;

/**
 * A {@link ACsvTopic} that runs of a monitored directory.
 *
 * @see ACsvTopic
 */
public abstract class AFileSystemCsvTopic extends ACsvTopic<Path> implements IWatcher {

	private static final Logger OLD_LOGGER = Logger.getLogger(AFileSystemCsvTopic.class.getName());
	private static final Logger LOGGER = SourceLoggerConstants.CSV_LOGGER;

	/**
	 * Matcher filtering the files read by the topic
	 */
	@Nullable
	protected PathMatcher matcher;

	private IWatcherService watcherService;

	/**
	 * Constructs a {@link ACsvTopic} that reports about new files on a
	 * directory.
	 *
	 * @param topic
	 *            the name of the topic
	 * @param configuration
	 *            the {@link ICsvParserConfiguration configuration} that defines
	 *            the CSV format
	 * @param matcher
	 *            the matcher on the path where the files are located
	 * @param watcherService
	 *            a watcher service responsible of calling the {@link #process(Path, List)} method at each time a
	 *            specific event occurs in the path or on the children of the path
	 */
	protected AFileSystemCsvTopic(
			final String topic,
			final ICsvParserConfiguration configuration,
			@Nullable final PathMatcher matcher,
			final IWatcherService watcherService
	) {
		super(topic, configuration, 0);
		this.matcher = matcher;
		this.watcherService = watcherService;
	}

	/**
	 * Constructs a {@link ACsvTopic} that reports about new files on a
	 * directory.
	 *
	 * @param topic            the name of the topic
	 * @param configuration    the {@link ICsvParserConfiguration configuration} that defines the CSV format
	 * @param matcher          the matcher on the path where the files are located
	 * @param pollingDelayInMs the delay in milliseconds between the polling calls
	 */
	protected AFileSystemCsvTopic(
			final String topic,
			final ICsvParserConfiguration configuration,
			@Nullable final PathMatcher matcher,
			final int pollingDelayInMs
	) {
		super(topic, configuration, pollingDelayInMs);
		this.matcher = matcher;
	}

	@Override
	public IListenerKey listen(IFileListener<Path> listener) {
		if (pollingDelayInMs == 0 && watcherService != null) {
			synchronized (lock) {
				final IFileEvent<Path> fileEvent = poll();
				if (fileEvent != null) {
					listener.onEvent(this, fileEvent);
				}
				return new ListenerKey(listener);
			}
		} else {
			return super.listen(listener);
		}
	}

	/**
	 * Consumes an event list from the new {@link IWatcherService} :
	 * <ul>
	 * <li>Updates {@link #pending} in function of the new events
	 * <li>If {@link #listeners} isn't empty, notify all the
	 * {@link #listeners} with the new {@link #pending} resources
	 * </ul>
	 **/
	@Override
	public void process(final Path base, final List<WatchEvent<?>> events) {
		synchronized (lock) {
			try {
				// Updates pending list by merging old and new events
				updatePendingState(base, events);
				LoggerSwitcher.fine(
						OLD_LOGGER,
						LOGGER,
						() -> "The merged state is " + pending);

				// Check if there are some listeners
				if (!listeners.isEmpty()) {
					IFileEvent<Path> event = poll();
					LoggerSwitcher.fine(
							OLD_LOGGER,
							LOGGER,
							() -> "The event happened " + event);

					// Calls all the listeners with the new files
					if (event != null) {
						for (IFileListener<Path> listener : listeners) {
							listener.onEvent(this, event);
						}
					}
				}
			} catch (final OverflowException e) {
				LoggerSwitcher.warning(
						OLD_LOGGER,
						LOGGER,
						() -> "Received overflow event for topic "
								+ this
								+ " . Differential reload of the topic triggered (WARNING: differential reload is based on filesystem lastModifiedTime of files. ");
				differentialReload();
			} catch (final Throwable t) {
				LoggerSwitcher.warning(
						OLD_LOGGER,
						LOGGER,
						() -> "An error occurred when processing events of path " + base
								+ ".\nthis.pending=" + pending);
				throw t;
			}
		}
	}

	@Override
	public long getLastModifiedTime(Path resource) { return FileSystemUtils.getLastModifiedTime(resource);}

	@Override
	protected ICsvDataProvider<Path> createCsvDataProvider(Path identifier, ResourceStatus resourceStatus) throws IOException {

		// Deleted files require a different approach as we cannot relay on the file processing to get the infos
		if(resourceStatus == ResourceStatus.DELETED) {
			return new PathCsvDataProvider(
				new FileSystemFileInfo(
					identifier,  // path
					null, // attributes
					identifier.getFileName().toString(), // filename
					identifier.toString(), // full name
					null // last modified time
				)
			);
		}
		return new PathCsvDataProvider(new FileSystemFileInfo(identifier));
	}

	protected void addToInitialState(final Set<Path> initialState, final Path directory)
			throws IOException {
		try (final DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
			for (final Path path : stream) {
				if (Files.isRegularFile(path)) {
					if (isMatchedFile(path) && (matcher == null || matcher.matches(path))) {
						initialState.add(path);
					}
				} else {
					addToInitialState(initialState, path);
				}
			}
		} catch (final DirectoryIteratorException ex) {
			throw ex.getCause();
		} catch (final NoSuchFileException ignored) {
			// Directory has been deleted. No content matches. So return.
		}
	}

	protected boolean isMatchedFile(Path path) {
		return Files.isRegularFile(path);
	}

	protected void updatePendingState(final Path base, final List<WatchEvent<?>> events)
			throws OverflowException {
		if (base == null) {
			LoggerSwitcher.warning(
					OLD_LOGGER,
					LOGGER,
					() -> "Unable to update the pending state with a null base path");
			return;
		}
		final Set<Path> committed = this.committed.keySet();
		if (events != null && !events.isEmpty()) {
			final Set<Path> createdTmp = new LinkedHashSet<>();
			final Set<Path> modifiedTmp = new LinkedHashSet<>();
			final Set<Path> deletedTmp = new LinkedHashSet<>();

			// First we process the differential updates to these files.
			for (final WatchEvent<?> event : events) {
				final WatchEvent.Kind<?> kind = event.kind();

				if (kind == StandardWatchEventKinds.OVERFLOW) {
					throw new OverflowException(
							"Topic " + topic + "received OVERFLOW event during update of pending state");
				}
				final Path context = (Path) event.context();
				if (context == null) {
					LoggerSwitcher.severe(
							OLD_LOGGER,
							LOGGER,
							() -> "Unable to process event  with a null context. Event kind : "
									+ kind
									+ " on topic "
									+ getName()
									+ "(base path "
									+ base
									+ ")");
					continue;
				}

				Path path;
				try {
					path = base.resolve(context);
				} catch (final Throwable t) {
					LoggerSwitcher.warning(
							OLD_LOGGER,
							LOGGER,
							() -> "An error occurred when trying to resolve the path (base=" + base + ", context=" + context + ")",
							t);
					continue;
				}

				if (LoggerSwitcher.isLoggable(OLD_LOGGER, LOGGER, Level.FINE)) {
					try {
						final long lastModifiedTime = Files.getLastModifiedTime(path).toMillis();
						LoggerSwitcher.fine(
								OLD_LOGGER,
								LOGGER,
								() -> "kind " + kind + " path " + path + " time " + lastModifiedTime);
					} catch (final IOException ex) {
						LoggerSwitcher.finest(
								OLD_LOGGER,
								LOGGER,
								() -> "Cannot read modified time for " + path,
								ex);
					}
				}

				if (matcher != null && !Files.isDirectory(path) && !matcher.matches(path)) {
					continue;
				}

				if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
					if (Files.isDirectory(path)) {
						try {
							final Set<Path> subFolderFiles = new LinkedHashSet<>();
							addToInitialState(subFolderFiles, path);
							createdTmp.addAll(subFolderFiles);
							this.watcherService.registerAll(this, path);
						} catch (final IOException ex) {
							// For some reason we could not watch this directory.
							LoggerSwitcher.finest(
									OLD_LOGGER,
									LOGGER,
									() -> "Failed to register new directory to watch " + path,
									ex);
						}
					} else {
						createdTmp.add(path);
					}
				} else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
					if (!Files.isDirectory(path)) {
						modifiedTmp.add(path);
					}
				} else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
					deletedTmp.add(path);
				}
			}

			Collection<Path> created = this.pending.getCreated();
			if (created == null) {
				created = new LinkedHashSet<>();
			}
			this.pending.setCreated(created);

			Collection<Path> modified = this.pending.getModified();
			if (modified == null) {
				modified = new LinkedHashSet<>();
			}
			this.pending.setModified(modified);

			Collection<Path> deleted = this.pending.getDeleted();
			if (deleted == null) {
				deleted = new LinkedHashSet<>();
			}

			this.pending.setDeleted(deleted);

			Path path;
			Iterator<Path> it;

			// We add the pre-existing files that have been created in this update.
			it = createdTmp.iterator();
			while (it.hasNext()) {
				path = it.next();
				modifiedTmp.remove(path);

				if (deleted.contains(path)) {
					// Already flagged as 'created' and then 'deleted' in a previous batch. Should therefore be 'modified'
					deleted.remove(path);
					modifiedTmp.add(path);
					it.remove();
				} else if (committed.contains(path)) {
					// Move from 'created' to 'modified'
					it.remove();
					modifiedTmp.add(path);
				}
			}

			// Same for the pre-existing files that have been modified:
			it = modifiedTmp.iterator();
			while (it.hasNext()) {
				path = it.next();
				if (!committed.contains(path)) {
					createdTmp.add(path);
					it.remove();
				}
			}

			// Then we process the deletion of the files.
			it = deletedTmp.iterator();
			while (it.hasNext()) {
				path = it.next();

				if (Files.exists(path)) {
					/*
					 * If the file still exists then we cancel its deletion and
					 * replace it with MODIFY that might not be received.
					 */
					if (!committed.contains(path)) {
						/*
						 * delete + modify = modify and delete + create =
						 * modify
						 */
						if (createdTmp.contains(path) && modifiedTmp.contains(path)) {
							/*
							 * If we got created -> modified -> deleted ->
							 * created here, this means the previous created and
							 * modified were rolled of before this and we should
							 * treat this create just as a modify.
							 */
							createdTmp.remove(path);
							modifiedTmp.add(path);
						} else {
							createdTmp.add(path);
							modifiedTmp.remove(path);
						}
					}
					deleted.remove(path);
					it.remove();
					continue;
				}

				/*
				 * For files pre-existing before this last loop, we need to add
				 * them in the delete set. For files that are not created in the
				 * previous loops it means they were created before the first
				 * loop so they must appear in the delete.
				 *
				 * However, in the case of a 'de-synchronisation' of the realm
				 * and the source, some files might already be in the deleted
				 * set. Therefore we do nothing for them as they are already in
				 * the right state.
				 */
				if (created.contains(path) || createdTmp.contains(path)) {
					it.remove();

					/*
					 * If it was created and then deleted before being
					 * committed, it is dropped altogether.
					 */
					createdTmp.remove(path);
					created.remove(path);
				}
				if (modified.contains(path) || modifiedTmp.contains(path)) {
					modifiedTmp.remove(path);
					modified.remove(path);
				}
			}

			// We process in new files
			created.addAll(createdTmp);
			// We process in updated files
			modified.addAll(modifiedTmp);
			// We process in deleted files
			deleted.addAll(deletedTmp);
		}
	}

	/**
	 * Unregister the path from the watching service and waits for the scheduler's thread to finish
	 */
	@Override
	public void close() throws IOException {
		if (this.watcherService != null) {
			this.watcherService.unregister(this);
		}
		if (pollingDelayInMs > 0 && scheduler != null) {
			scheduledFuture.cancel(true);
			scheduler.shutdown();
			try {
				scheduler.awaitTermination(1, TimeUnit.MINUTES);
			} catch (InterruptedException ex) {
				throw new IxdaRoRuntimeException("Awaited that all polling tasks terminate" +
						"for one minute", ex);
			}
			scheduledFuture = null;
			scheduler = null;
		}
	}


	@Override
	public void reset() {
		if (watcherService != null) {
			PendingState<Path> oldState;
			synchronized (lock) {
				oldState = pending;
				committed.clear();
				pending = createPendingState();
				// Drops all the registered listeners.
				listeners.clear();
			}
			logPendingEvents(oldState);
		} else {
			super.reset();
		}
	}


	@Generated
	public IWatcherService getWatcherService() {
		return watcherService;
	}
}
