package com.ixdaro.source.csv.api;

import com.ixdaro.source.common.api.IListenerKey;
import com.ixdaro.source.csv.internal.parser.impl.FileEvent;
import com.ixdaro.tech.concurrency.internal.util.NamedThreadFactory;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base CSV topic managing the committed state (the files already fed to listeners) and the pending state (the files
 * to be loaded during the next poll). The concrete implementation class provides the current content of the topic.
 * 
 * @param <I>
 *            the type of identifier
 */
public abstract class ACsvTopic<I> implements ICsvTopic<I> {

	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(ACsvTopic.class.getName());

	/**
	 * The name of this topic
	 */
	protected final String topic;

	/**
	 * The CSV parser configuration
	 */
	protected ICsvParserConfiguration configuration;

	/**
	 * The list of committed CSV path. It holds the CSV paths that have already been fed to listeners and sends only the
	 * updates on these files.
	 */
	protected final Map<I, Long> committed;

	/**
	 * The state grouping the files that were created, deleted or modified at the next polling iteration.
	 */
	protected PendingState<I> pending;

	/**
	 * The listeners to be notified when a new CSV is found
	 */
	protected final List<IFileListener<I>> listeners;

	/**
	 * The polling delay in milliseconds
	 */
	protected final int pollingDelayInMs;

	/**
	 * The scheduler used to execute periodic scans of the file system
	 */
	protected ScheduledExecutorService scheduler;

	/** The scheduled future returned by the scheduler */
	protected ScheduledFuture<?> scheduledFuture;

	/** The monitor used for scheduler modification */
	protected Object schedulerLock = new Object();

	/** The synchronization lock */
	protected final Object lock;

	/**
	 * To be called by sub-class constructors to init common data.
	 * 
	 * @param topic
	 *            the name of this topic
	 * @param configuration
	 *            the CSV parser configuration shared by all the CSV files
	 * @param pollingDelayInMs
	 *            the polling delay in milliseconds
	 */
	protected ACsvTopic(final String topic, final ICsvParserConfiguration configuration, final int pollingDelayInMs) {
		this.topic = topic;
		this.configuration = configuration;
		// Insertion order is kept so that getCommittedState reports files in the order they were
		// first committed.
		this.committed = new LinkedHashMap<>();
		this.listeners = new CopyOnWriteArrayList<>();
		this.lock = new Object();
		this.pollingDelayInMs = pollingDelayInMs;
	}

	/**
	 * @return the initial content of this topic, i.e. the list of selected CSV file paths. May be null.
	 */
	protected abstract Collection<I> initialState();

	@Override
	public String getName() {
		return topic;
	}

	@Override
	public ICsvParserConfiguration getParserConfiguration() {
		return this.configuration;
	}

	@Override
	public IListenerKey listen(final IFileListener<I> listener) {
		// With no positive delay nothing is scheduled and the listener only receives events
		// triggered externally, such as reloads.
		if (pollingDelayInMs <= 0) {
			return new ListenerKey(listener);
		} else {
			synchronized (schedulerLock) {
				// Only the first listener creates the scheduler; later listeners reuse it until
				// reset clears it.
				if (scheduler == null) {
					scheduler = Executors.newScheduledThreadPool(1, new NamedThreadFactory("csvtopic-" + topic));

					synchronized (lock) {
						// The initial delay is zero, so the first differential reload runs as soon
						// as the first listener is registered; exceptions are logged to keep the
						// periodic task alive, because a thrown exception would cancel further
						// runs.
						scheduledFuture = scheduler.scheduleWithFixedDelay(new Runnable() {
							@Override
							public void run() {
								try {
									differentialReload();
								} catch (final Exception e) {
									LOGGER.severe(() -> "[ACsvTopic] caught exception: " + e);
								}
							}
						}, 0, pollingDelayInMs, TimeUnit.MILLISECONDS);
						return new ListenerKey(listener);
					}
				} else {
					return new ListenerKey(listener);
				}
			}
		}
	}

	@Override
	public void close() throws Exception {
		reset();
	}

	@Override
	public void reset() {
		synchronized (schedulerLock) {
			// Clear the listeners
			listeners.clear();
			if (scheduler != null) {
				// Cancelling with interruption before shutdown stops a running reload instead of
				// waiting for it to finish.
				scheduledFuture.cancel(true);
				scheduler.shutdown();
				try {
					scheduler.awaitTermination(1, TimeUnit.MINUTES);
				} catch (final InterruptedException ex) {
					Thread.currentThread().interrupt();
					throw new IxdaRoRuntimeException("Awaited that all polling tasks terminate for one minute", ex);
				} finally {
					// Cleared even when interrupted, so that a later listener can start polling again.
					scheduledFuture = null;
					scheduler = null;
				}
			}

			// Clear pending state
			PendingState<I> oldState;
			// The committed map and pending state are swapped under the data lock so a concurrent
			// poll sees either the old or the fresh state, never a mix.
			synchronized (lock) {
				oldState = pending;
				committed.clear();
				pending = createPendingState();
			}
			// Logging happens outside the data lock to keep it short.
			logPendingEvents(oldState);
		}
	}

	/**
	 * Logs info messages if there are pending events and the logging level is "INFO" or more verbose.
	 * 
	 * @param state
	 *            the pending state
	 */
	protected void logPendingEvents(final PendingState<I> state) {
		if (null != state && LOGGER.isLoggable(Level.INFO)) {
			if (null != state.getCreated() && !state.getCreated().isEmpty()) {
				LOGGER.info("The following created filed were pending and will be discarded: " + state.getCreated());
			}
			if (null != state.getDeleted() && !state.getDeleted().isEmpty()) {
				LOGGER.info("The following deleted filed were pending and will be discarded: " + state.getDeleted());
			}
			if (null != state.getModified() && !state.getModified().isEmpty()) {
				LOGGER.info("The following modified filed were pending and will be discarded: " + state.getModified());
			}
		}
	}

	/**
	 * Ensure a non null pending state is returned. If the pending state is null create an empty state and feed its field
	 * <code>created</code> with the initial state.
	 * 
	 * @return a non null pending state
	 */
	protected PendingState<I> getPendingState() {
		// The first call seeds the created set with the whole initial content, so the first poll
		// reports every existing file as created.
		if (pending == null) {
			final PendingState<I> pending = createPendingState();
			pending.created = initialState();
			this.pending = pending;
		}
		return pending;
	}

	/**
	 * @return a string representation of the committed map of paths, in the order they were committed
	 */
	public String getCommittedState() {
		final StringBuilder res = new StringBuilder();
		synchronized (lock) {
			for (final Map.Entry<I, Long> entry : this.committed.entrySet()) {
				res.append(entry.getKey()).append(" : ").append(new Date(entry.getValue())).append("\n");
			}
		}
		return res.toString();
	}

	/**
	 * @return the {@link #committed} map.
	 */
	public Map<I, Long> getCommittedMap() {
		return committed;
	}

	/**
	 * Applies a pending state to a committed map, checking the modification time of the pending CSV files.
	 * 
	 * @param pendingState
	 *            the pending state that contains pending
	 * @param committedMap
	 *            the map containing the committed states
	 * @return the file event if something has changed in the pending state
	 */
	public IFileEvent<I> poll(final PendingState<I> pendingState, final Map<I, Long> committedMap) {
		synchronized (lock) {
			// Empty collections are turned into null so that an event is produced only when at
			// least one kind of change is present.
			Collection<I> created = pendingState.created == null ? null : pendingState.created.isEmpty() ? null : pendingState.created;
			Collection<I> modified = pendingState.modified == null ? null : pendingState.modified.isEmpty() ? null : pendingState.modified;
			Collection<I> deleted = pendingState.deleted == null ? null : pendingState.deleted.isEmpty() ? null : pendingState.deleted;
			if (created == null && modified == null && deleted == null) {
				return null;
			}

			// Update the created / modified / deleted files and map in consequence
			if (created != null) {
				for (final I identifier : created) {
					// Created files are recorded with their current time, which becomes the
					// baseline compared against by later differential reloads.
					final long lastModified = getLastModifiedTime(identifier);
					committedMap.put(identifier, lastModified);
				}
			}

			if (modified != null) {
				final Iterator<I> modifiedIterator = modified.iterator();
				while (modifiedIterator.hasNext()) {
					final I path = modifiedIterator.next();
					final long lastModified = getLastModifiedTime(path);
					// put returns null for a path not yet committed; such a path is kept as
					// modified.
					final Long added = committedMap.put(path, lastModified);
					// A modified file whose time did not change is removed from the collection
					// itself, which is the pending state's own collection, so the event only
					// reports real changes.
					if (added != null && lastModified == added) {
						LOGGER.fine(path + " has the same time " + lastModified);
						modifiedIterator.remove();
					}
				}
			}

			if (deleted != null) {
				for (final I path : deleted) {
					committedMap.remove(path);
				}
			}

			// A lambda defers building the map's string until FINE is enabled.
			LOGGER.fine(() -> "Committed " + committedMap);

			return createFileEvent(created, modified, deleted);
		}

	}

	/**
	 * Simply call {@link #poll(PendingState, Map)} with internal pending state and committed maps
	 * 
	 */
	@Override
	public IFileEvent<I> poll() {
		synchronized (lock) {
			final PendingState<I> currentPending = getPendingState();
			final IFileEvent<I> event = poll(currentPending, committed);
			// The pending state is always replaced after polling, even when no event was produced,
			// so pending changes are consumed exactly once.
			pending = createPendingState();
			return event;
		}
	}

	/**
	 * @param identifier
	 *            the identifier of a CSV file
	 * @return the last modified time. If the file don't exist return 0L
	 */
	public abstract long getLastModifiedTime(final I identifier);

	/**
	 * Create a new pending state
	 * 
	 * @return the pending state created
	 */
	protected PendingState<I> createPendingState() {
		return new PendingState<>(this);
	}

	/**
	 * Perform a differential reload. This method do not erase all the committed values and send them again. It only
	 * re-apply the delta between previous committed state and the current file system state.
	 * <p>
	 * The pending state is replaced by the one computed for the differential reload, then polled.
	 * 
	 */
	public IFileEvent<I> differentialReload() {
		synchronized (lock) {

			// The current pending state is folded into the new one before being replaced, so
			// changes recorded since the last poll are not lost.
			pending = computePendingStateForDifferentialReload();
			LOGGER.fine(() -> "The computed pending state for differential reload is " + pending);

			// poll
			final IFileEvent<I> event = poll();
			if (event == null) {
				LOGGER.fine("Differential reload: no changes detected");
				return null;
			}

			LOGGER.info(() -> "Differential reload : submitted event " + event);
			if (!this.listeners.isEmpty()) {
				for (final IFileListener<I> listener : listeners) {
					listener.onEvent(this, event);
				}
			}
			return event;
		}
	}

	/**
	 * Compute the pending state to be applied for differential reload. It detects the difference between the initial
	 * state of the topic and the committed state (i.e. what we have previously processed), and adds those differences
	 * to the current pending state.
	 */
	public PendingState<I> computePendingStateForDifferentialReload() {
		// Get current state
		Collection<I> initialState = initialState();
		if (initialState == null) {
			initialState = new LinkedHashSet<>();
		}
		// Example: current {a, b}, committed {b, c}: created is {a}, candidates for modification
		// are {b}, and deleted is {c}.
		final Set<I> created = new LinkedHashSet<>(initialState);
		created.removeAll(committed.keySet());
		final Set<I> modified = new LinkedHashSet<>(initialState);
		modified.retainAll(committed.keySet());

		final Set<I> deleted = new LinkedHashSet<>(committed.keySet());
		deleted.removeAll(initialState);

		final PendingState<I> newPending = new PendingState<>(this);
		newPending.created = (pending != null && pending.created != null) ? new LinkedHashSet<>(pending.created) : new LinkedHashSet<>();
		newPending.modified = (pending != null && pending.modified != null) ? new LinkedHashSet<>(pending.modified) : new LinkedHashSet<>();
		newPending.deleted = (pending != null && pending.deleted != null) ? new LinkedHashSet<>(pending.deleted) : new LinkedHashSet<>();

		// Let's iterate over the modified files and see if an update did not happened
		for (final I path : modified) {
			final Long modifTime = getLastModifiedTime(path);
			// committed.get cannot return null here because modified only holds keys of the
			// committed map.
			if (modifTime > committed.get(path).longValue()) {
				newPending.modified.add(path);
			} else if (modifTime == 0L) {
				newPending.deleted.add(path);
			}
		}

		// Proceed to differential reload.
		for (final I path : created) {
			newPending.created.add(path);
		}
		for (final I path : deleted) {
			newPending.deleted.add(path);
		}

		return newPending;
	}

	/**
	 * Perform a full reload i.e.: new events are created for each file being monitored. The committed state is
	 * cleared.
	 * 
	 */
	public IFileEvent<I> fullReload() {
		synchronized (lock) {
			// The state is read before the committed map is cleared; if it is empty, the committed
			// map stays empty and listeners are not notified.
			final Collection<I> initialState = initialState();
			// Clear the committed state
			committed.clear();
			// Reload all files:
			// update the map of committed CSV files
			if (initialState == null || initialState.isEmpty()) {
				LOGGER.log(Level.WARNING, "Full reload : no event submitted");
				return null;
			}
			for (final I path : initialState) {
				committed.put(path, getLastModifiedTime(path));
			}
			final IFileEvent<I> event = createFileEvent(initialState, null, null);
			// Full reloads are logged at WARNING so they stand out among the routine differential
			// reloads.
			LOGGER.log(Level.WARNING, () -> "Full reload : submitted event " + event);
			if (!this.listeners.isEmpty()) {
				for (final IFileListener<I> listener : listeners) {
					listener.onEvent(this, event);
				}
			}
			return event;
		}
	}

	/**
	 * Creates a {@link IFileEvent} from the provided collections of identifiers.
	 * 
	 * @param created
	 *            the collection of newly created identifiers
	 * @param modified
	 *            the collection of modified identifiers
	 * @param deleted
	 *            the collection of deleted identifiers
	 * 
	 * @return the created {@link IFileEvent}
	 * 
	 */
	protected IFileEvent<I> createFileEvent(final Collection<I> created, final Collection<I> modified, final Collection<I> deleted) {
		final Collection<ICsvDataProvider<I>> createdProviders = createCsvDataProviders(created, ResourceStatus.CREATED);
		final Collection<ICsvDataProvider<I>> modifiedProviders = createCsvDataProviders(modified, ResourceStatus.MODIFIED);
		final Collection<ICsvDataProvider<I>> deletedProviders = createCsvDataProviders(deleted, ResourceStatus.DELETED);

		final IFileEvent<I> event = new FileEvent<>(this, createdProviders, modifiedProviders, deletedProviders);
		return event;
	}

	/**
	 * Status of a file event resource in the context of the pending state computation
	 * 
	 */
	public enum ResourceStatus {
		/** The resource was created */
		CREATED,
		/** The resource was deleted */
		DELETED,
		/** The resource was modified */
		MODIFIED
	}

	/**
	 * Create a collection of {@link ICsvDataProvider}s out of a collection of identifiers.
	 * 
	 * @param identifiers
	 *            the collection of identifiers
	 * @param status
	 *            the status of the file
	 * @return the corresponding collection of {@link ICsvDataProvider}
	 */
	protected Collection<ICsvDataProvider<I>> createCsvDataProviders(final Collection<I> identifiers, final ResourceStatus status) {
		if (identifiers == null) {
			// Null passes through so the event can tell a missing category apart from an empty
			// one.
			return null;
		}
		final List<ICsvDataProvider<I>> result = new ArrayList<>(identifiers.size());

		for (final I identifier : identifiers) {
			try {
				result.add(createCsvDataProvider(identifier, status));
			} catch (final IOException e) {
				// A file whose provider cannot be built is dropped from the event with a warning and
				// leaves the committed map, so a later reload sends it again.
				committed.remove(identifier);
				LOGGER.warning(() -> "Unable to create data provider for file " + identifier);
			}
		}
		return result;
	}

	/**
	 * Creates a {@link ICsvDataProvider} from an identifier.
	 *
	 * @param identifier
	 *            the identifier of the CSV file
	 * @param status
	 *            the status of the file event
	 * 
	 * @return the created {@link ICsvDataProvider}
	 * 
	 * @throws IOException
	 *             on connection error.
	 */
	protected abstract ICsvDataProvider<I> createCsvDataProvider(I identifier, ResourceStatus status) throws IOException;

	/**
	 * Bean containing the state of the folder monitored by this topic between two polling iterations.
	 * 
	 * @param <I>
	 *            the type of identifier
	 */
	public static class PendingState<I> {

		/**
		 * The list of CSV path that were created at the next polling iteration
		 */
		protected Collection<I> created;

		/**
		 * The list of CSV path that were modified at the next polling iteration
		 */
		protected Collection<I> modified;

		/**
		 * The list of CSV path that were deleted at the next polling iteration
		 */
		protected Collection<I> deleted;

		/** The enclosing topic */
		protected ACsvTopic<I> enclosingTopic;

		/**
		 * Constructor
		 * 
		 * @param topic
		 *            the enclosing topic
		 */
		public PendingState(final ACsvTopic<I> topic) {
			this.enclosingTopic = topic;
		}

		/**
		 * @return the list of CSV path that were created at the next polling iteration
		 */
		public Collection<I> getCreated() {
			return created;
		}

		/**
		 * Set the list of CSV path that were created at the next polling iteration
		 * 
		 * @param created
		 *            the created files
		 */
		public void setCreated(final Collection<I> created) {
			this.created = created;
		}

		/**
		 * Get the list of CSV path that were modified at the next polling iteration
		 * 
		 * @return the modified files
		 */
		public Collection<I> getModified() {
			return modified;
		}

		/**
		 * Set the list of CSV path that were modified at the next polling iteration
		 * 
		 * @param modified
		 *            the modified files
		 */
		public void setModified(final Collection<I> modified) {
			this.modified = modified;
		}

		/**
		 * Get the list of CSV path that were deleted at the next polling iteration.
		 * 
		 * @return the deleted files.
		 */
		public Collection<I> getDeleted() {
			return deleted;
		}

		/**
		 * Set the list of CSV path that were deleted at the next polling iteration
		 * 
		 * @param deleted
		 *            the deleted files
		 */
		public void setDeleted(final Collection<I> deleted) {
			this.deleted = deleted;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("  committed: ").append(enclosingTopic.committed).append('\n');
			sb.append("  created: ").append(created).append('\n');
			sb.append("  modified: ").append(modified).append('\n');
			sb.append("  deleted: ").append(deleted);
			return sb.toString();
		}
	}

	/**
	 * The listener key returned at listener registration
	 */
	public class ListenerKey implements IListenerKey {

		/**
		 * The listener registered
		 */
		protected final IFileListener<I> listener;

		/**
		 * Creates a new key and registers the listener
		 * 
		 * @param listener
		 *            a listener
		 */
		public ListenerKey(final IFileListener<I> listener) {
			// Registration happens as a side effect of construction, so creating a key is what
			// subscribes the listener.
			listeners.add(listener);
			this.listener = listener;
		}

		@Override
		public void cancel() {
			listeners.remove(this.listener);
		}
	}
}
