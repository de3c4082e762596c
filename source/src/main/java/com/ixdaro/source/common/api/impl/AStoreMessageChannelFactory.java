/*
 * Builds the channels that turn the entries of a source into tuples of one store of a datastore.
 * setCalculatedColumns registers calculators per topic and store, and createChannel then lines up
 * one calculator per field of the store and wraps them in the translator that the subclass
 * creates. Each channel hands out messages whose chunks translate entries as they are appended. A
 * message either publishes each chunk when it is appended or, if its channel was accumulating when
 * the message was created, collects the tuples and publishes them all on send. A handler, when
 * set, receives the message's start, publication and error events.
 */
package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.transaction.ITransactionalWriter;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.IMessage;
import com.ixdaro.source.common.api.IMessageChunk;
import com.ixdaro.source.common.api.ISource;
import com.ixdaro.source.common.api.IStoreMessage;
import com.ixdaro.source.common.api.IStoreMessageChannel;
import com.ixdaro.source.common.api.IStoreMessageChannelFactory;
import com.ixdaro.source.common.api.IStoreMessageChunk;
import com.ixdaro.source.common.api.ITranslator;
import com.ixdaro.source.common.api.ITuplePublisher;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.common.api.report.IMessageHandler;
import com.ixdaro.source.common.api.report.IPublicationInfo;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import lombok.Getter;
import lombok.Value;

/**
 * Base factory of the channels that translate the entries of a source into the tuples of a store
 * of a datastore, one column calculator per field of the store.
 *
 * @param <I> message identifier type
 * @param <E> message entry type
 */
public abstract class AStoreMessageChannelFactory<I, E> implements IStoreMessageChannelFactory<I, E> {

	/** The logger of this factory. */
	protected final Logger logger = Logger.getLogger(getClass().getName());

	/** The source whose topics the channels carry. May be null. */
	protected final ISource<I, E> source;

	/** The datastore that the channels publish into. */
	@Getter
	protected final IDatastore datastore;

	/** The calculated columns set for a topic and a store. */
	protected final Map<TopicStore, List<IColumnCalculator<E>>> calculatedColumns = new ConcurrentHashMap<>();

	/**
	 * @param source the source
	 * @param datastore the datastore
	 */
	protected AStoreMessageChannelFactory(final ISource<I, E> source, final IDatastore datastore) {
		this.source = source;
		this.datastore = datastore;
	}

	/**
	 * Creates the translator of the entries into tuples.
	 *
	 * @param columnCalculators one calculator per field of the store, in the store's order
	 * @return the translator
	 */
	protected abstract ITranslator<E, Object[], E> createTranslator(List<IColumnCalculator<E>> columnCalculators);

	/**
	 * Creates the calculator of a field that no calculated column computes.
	 *
	 * @param topicStore the topic and the store
	 * @param fieldName the field of the store
	 * @return the calculator
	 */
	protected abstract IColumnCalculator<E> createColumnCalculator(TopicStore topicStore, String fieldName);

	@Override
	public IStoreMessageChannel<I, E> createChannel(final String topic, final String storeName) {
		// Defaults to a TuplePublisher over this factory's datastore and the same store;
		// withPublisher can replace it later.
		return createChannel(topic, storeName, new TuplePublisher<>(this.datastore, storeName));
	}

	@Override
	public IStoreMessageChannel<I, E> createChannel(
			final String topic, final String storeName, final ITuplePublisher<I> publisher) {
		final TopicStore topicStore = new TopicStore(topic, storeName);
		// The registered calculators are read now, so setCalculatedColumns only affects channels
		// created after it. With nothing registered the list is empty and every field falls to
		// createColumnCalculator.
		final List<IColumnCalculator<E>> calculated = calculatedColumns.getOrDefault(topicStore, List.of());
		final List<IColumnCalculator<E>> calculators = new ArrayList<>();
		// Walks the store's current fields in order, so calculator c fills tuple position c.
		// Example: fields id, name, price and FILENAME, with a registered FILENAME calculator,
		// give three subclass calculators followed by the registered one. A registered calculator
		// whose name is not a field is never used, and if two share a name the first in the list
		// wins.
		for (final String field : getSchemaDescription().getTable(storeName).getFieldNames()) {
			calculators.add(calculated.stream()
					.filter(c -> c.getColumnName().equals(field))
					.findFirst()
					.orElseGet(() -> createColumnCalculator(topicStore, field)));
		}
		// New channels start with accumulating off and no handler, so errors are only logged until
		// withMessageHandler is used.
		return new StoreMessageChannel(topic, createTranslator(calculators), publisher, false, null);
	}

	@Override
	public ITransactionalWriter getTransactionalWriter() {
		// The datastore itself serves as the transactional writer.
		return this.datastore;
	}

	@Override
	public IDatastoreSchemaDescription getSchemaDescription() {
		// The schema is read on each call, so a field added later is seen by channels created
		// afterwards and by read and write.
		return this.datastore.getCurrentSchema();
	}

	@Override
	public void setCalculatedColumns(final String topic, final String store, final List<IColumnCalculator<E>> calculators) {
		// Replaces whatever was registered before for the same topic and store.
		this.calculatedColumns.put(new TopicStore(topic, store), calculators);
	}

	/** A topic and the store that it is loaded into. */
	@Value
	public static class TopicStore {
		String topic;
		String store;
	}

	/** Channel translating the entries of its messages into tuples given to its publisher. */
	protected class StoreMessageChannel implements IStoreMessageChannel<I, E> {

		@Getter
		protected final String topic;
		protected final ITranslator<E, Object[], E> translator;
		/**
		 * Not final because withPublisher swaps it in place. Messages read it only when they
		 * publish, so the swap also reaches messages that already exist.
		 */
		protected ITuplePublisher<I> publisher;
		/**
		 * accumulate() changes this flag, and each message copies it when it is created.
		 */
		protected boolean accumulating;
		/**
		 * May be null. In that case errors are logged as warnings, and start and publication
		 * events are dropped.
		 */
		protected final IMessageHandler<I> handler;

		protected StoreMessageChannel(
				final String topic,
				final ITranslator<E, Object[], E> translator,
				final ITuplePublisher<I> publisher,
				final boolean accumulating,
				final IMessageHandler<I> handler) {
			this.topic = topic;
			this.translator = translator;
			this.publisher = publisher;
			this.accumulating = accumulating;
			this.handler = handler;
		}

		@Override
		public <T extends I> IMessage<T, E> newMessage(final T identifier) {
			return new StoreMessage<>(identifier);
		}

		@Override
		public <T extends I> void send(final IMessage<T, E> message) {
			// The cast requires the message to come from the newMessage of a StoreMessageChannel;
			// any other IMessage throws ClassCastException.
			final StoreMessage<T> storeMessage = (StoreMessage<T>) message;
			// A message that is not accumulating has already published each chunk in append, so
			// send does nothing for it. An accumulating message publishes every collected tuple in
			// one call, even an empty list.
			if (storeMessage.accumulating) {
				publisher.publish(storeMessage, storeMessage.getTuples());
			}
		}

		@Override
		public <T extends I> void sendMessage(final T messageIdentifier, final Collection<? extends E> messageEntries) {
			// All entries go into one chunk, so a message that is not accumulating publishes them
			// in a single call from append.
			final IMessage<T, E> message = newMessage(messageIdentifier);
			final IMessageChunk<E> chunk = message.newChunk();
			messageEntries.forEach(chunk::append);
			message.append(chunk);
			send(message);
		}

		@Override
		public IStoreMessageChannel<I, E> withMessageHandler(final IMessageHandler<I> messageHandler) {
			// Returns a new channel that shares the translator and publisher and copies the
			// accumulating flag; this channel keeps its own handler.
			return new StoreMessageChannel(topic, translator, publisher, accumulating, messageHandler);
		}

		@Override
		public IStoreMessageChannel<I, E> withPublisher(final ITuplePublisher<I> publisher) {
			// Unlike withMessageHandler, this changes the current channel and returns it.
			this.publisher = publisher;
			return this;
		}

		@Override
		public IStoreMessageChannel<I, E> accumulate() {
			// Only messages created after this call accumulate.
			this.accumulating = true;
			return this;
		}

		/** A message: its tuples are published as its chunks come, or on send when accumulating. */
		protected class StoreMessage<T extends I> implements IStoreMessage<T, E> {

			@Getter
			protected final T identifier;
			/**
			 * Captured at creation, so a later accumulate() on the channel does not change how
			 * this message publishes.
			 */
			protected final boolean accumulating = StoreMessageChannel.this.accumulating;
			/**
			 * Each addAll on this list is synchronized, so chunks appended concurrently to one
			 * message keep their tuples together.
			 */
			protected final List<Object[]> tuples = Collections.synchronizedList(new ArrayList<>());

			protected StoreMessage(final T identifier) {
				this.identifier = identifier;
			}

			@Override
			public IStoreMessageChunk<E> newChunk() {
				// Each chunk has its own unsynchronized list, so a single chunk must not be
				// appended to from several threads at once.
				final List<Object[]> chunkTuples = new ArrayList<>();
				return new IStoreMessageChunk<>() {
					@Override
					public boolean append(final E entry) {
						final Object[] tuple = translator.translate(entry);
						// A null translation drops the entry and returns false; otherwise the
						// tuple is kept and true is returned.
						return tuple != null && chunkTuples.add(tuple);
					}

					@Override
					public List<Object[]> getTuples() {
						return chunkTuples;
					}
				};
			}

			@Override
			public void append(final IMessageChunk<E> chunk) {
				// Accepts any IStoreMessageChunk, because only its tuples are read.
				final List<Object[]> chunkTuples = ((IStoreMessageChunk<E>) chunk).getTuples();
				if (accumulating) {
					tuples.addAll(chunkTuples);
				} else if (!chunkTuples.isEmpty()) {
					// When not accumulating, an empty chunk is not published, for example one
					// whose entries all translated to null.
					publisher.publish(this, chunkTuples);
				}
			}

			@Override
			public void onError(final Throwable throwable) {
				if (handler != null) {
					handler.onError(identifier, throwable);
				} else {
					// Without a handler the error is only logged, with the message identifier and
					// topic, and it is not rethrown.
					LoggerSwitcher.warning(logger, SourceLoggerConstants.SOURCE_LOGGER,
							() -> "Error in message " + identifier + " of topic " + topic + ": " + throwable);
				}
			}

			@Override
			public void onStarted() {
				if (handler != null) {
					handler.onStarted(identifier);
				}
			}

			@Override
			public void onPublished(final IPublicationInfo publicationInfo) {
				if (handler != null) {
					handler.onPublished(identifier, publicationInfo);
				}
			}

			@Override
			public boolean isAccumulating() {
				return accumulating;
			}

			@Override
			public List<Object[]> getTuples() {
				// Returns a copy, so callers cannot change the collected tuples and do not see
				// tuples appended later.
				return new ArrayList<>(tuples);
			}

			@Override
			public ITuplePublisher<? super T> getTuplePublisher() {
				// Returns the channel's current publisher, which withPublisher may have replaced
				// since this message was created.
				return publisher;
			}

			@Override
			public Object read(final String storeName, final Object[] tuple) {
				// Builds a tuple in the given store's field order from a tuple of this channel's
				// translator, matching fields by column name. A field that has no translator
				// column becomes null. Example: with columns id, name, price and FILENAME, a store
				// whose only field is name gives [tuple[1]].
				final List<String> fields = getSchemaDescription().getTable(storeName).getFieldNames();
				final Object[] storeTuple = new Object[fields.size()];
				for (int f = 0; f < storeTuple.length; f++) {
					final Integer index = getColumnIndexes().get(fields.get(f));
					storeTuple[f] = index == null ? null : tuple[index];
				}
				return storeTuple;
			}

			@Override
			public void write(final String storeName, final Object[] tuple, final Object value) {
				// The reverse of read: value is an Object[] in the given store's field order. Each
				// field that has a translator column is copied into that column of tuple, and the
				// other entries of value are ignored.
				final List<String> fields = getSchemaDescription().getTable(storeName).getFieldNames();
				for (int f = 0; f < fields.size(); f++) {
					final Integer index = getColumnIndexes().get(fields.get(f));
					if (index != null) {
						tuple[index] = ((Object[]) value)[f];
					}
				}
			}

			@Override
			public Map<String, Integer> getColumnIndexes() {
				// The translator's map from column name to tuple index, whose positions follow the
				// calculators that createChannel lined up.
				return translator.getColumnIndexes();
			}
		}
	}
}
