package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.source.common.api.ISource;
import com.ixdaro.source.common.api.IStoreMessageChannel;
import com.ixdaro.source.common.api.IStoreMessageChannelFactory;
import com.ixdaro.source.common.api.ITuplePublisher;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Creates a set of {@link IStoreMessageChannel} from an {@link IStoreMessageChannelFactory} in order to
 * publish messages coming from an {@link ISource} into a IxdaRo Datastore.
 *
 * @see IStoreMessageChannel
 * @see IStoreMessageChannelFactory
 * @see ISource
 */
public final class Listen<I, E> {

	/**
	 * A factory to create an {@link IStoreMessageChannel} for each topic registered in this {@link Listen}
	 *
	 * @see #Listen(IStoreMessageChannelFactory, Map, Map)
	 */
	private final IStoreMessageChannelFactory<I, E> channelFactory;

	/**
	 * The topic to store mappings used to listen to an {@link ISource}.
	 * One or more topics can be listened to.
	 *
	 * @see #Listen(IStoreMessageChannelFactory, Map, Map)
	 */
	private final Map<String, String> mapping;

	/**
	 * a map of {@link ITuplePublisher} for each topic,
	 * these {@link ITuplePublisher} have the capability of
	 * applying processing logic before publishing te tuples.
	 *
	 * @see #Listen(IStoreMessageChannelFactory, Map, Map)
	 */
	private final Map<String, ITuplePublisher<I>> tupleMapping;

	/**
	 * Constructor for {@link Listen}.
	 *
	 * @param channelFactory factory to create an {@link IStoreMessageChannel}
	 */
	public Listen(final IStoreMessageChannelFactory<I, E> channelFactory) {
		// One topic per table of the factory's schema, each topic mapped to the table of the same
		// name.
		this(
				channelFactory,
				defaultMapping(channelFactory.getSchemaDescription().getTableNames()),
				null);
	}

	/**
	 * Constructor for {@link Listen}.
	 *
	 * @param channelFactory factory to create an {@link IStoreMessageChannel}
	 * @param stores list of topics to listen to {@link IStore} to publish
	 */
	public Listen(final IStoreMessageChannelFactory<I, E> channelFactory, final Collection<String> stores) {
		// A null collection falls back to every table of the factory's schema, as in the
		// single-argument constructor.
		this(
				channelFactory,
				defaultMapping(stores != null ? stores : channelFactory.getSchemaDescription().getTableNames()),
				null);
	}


	/**
	 * Constructor for {@link Listen}.
	 *
	 * @param channelFactory factory to create an {@link IStoreMessageChannel}
	 * @param stores list of topics to listen to {@link IStore} to publish
	 * @param tupleMapping a map of {@link ITuplePublisher} to process the tuples before publishing
	 */
	public Listen(
			final IStoreMessageChannelFactory<I, E> channelFactory,
			final Collection<String> stores,
			final Map<String, ITuplePublisher<I>> tupleMapping) {

		this(
				channelFactory,
				defaultMapping(stores != null ? stores : channelFactory.getSchemaDescription().getTableNames()),
				tupleMapping);
	}


	/**
	 * Constructor for {@link Listen}.
	 *
	 * @param channelFactory factory to create an {@link IStoreMessageChannel}
	 * @param mapping a map of topics to listen to {@link IStore} to publish
	 */
	public Listen(
			final IStoreMessageChannelFactory<I, E> channelFactory,
			final Map<String, String> mapping) {
		this(channelFactory, mapping, null);
	}

	/**
	 * Constructor for {@link Listen}.
	 *
	 * @param channelFactory factory to create an {@link IStoreMessageChannel}
	 * @param mapping a map of topics to listen to {@link IStore} to publish
	 * @param tupleMapping a map of {@link ITuplePublisher} to process the tuples before publishing
	 */
	public Listen(
			final IStoreMessageChannelFactory<I, E> channelFactory,
			final Map<String, String> mapping,
			final Map<String, ITuplePublisher<I>> tupleMapping) {
		// Both maps are kept as given. A null tupleMapping means every topic uses the default
		// publisher.
		this.channelFactory = channelFactory;
		this.mapping = mapping;
		this.tupleMapping = tupleMapping;
	}

	/**
	 * Maps each name to itself in iteration order, so channels are created and listened to in that
	 * order. Duplicate names collapse to one entry, e.g. [A, B, A] gives {A=A, B=B}.
	 */
	private static Map<String, String> defaultMapping(final Collection<String> stores) {
		final Map<String, String> mapping = new LinkedHashMap<>(stores.size());
		for (final String store : stores) {
			mapping.put(store, store);
		}
		return mapping;
	}

	/**
	 * Listens to an {@link ISource} and publishes tuples from each topic in the store it is
	 * mapped to.
	 *
	 * @param source the source to listen to
	 */
	public void listen(final ISource<I, E> source) {
		for (final Map.Entry<String, String> link : mapping.entrySet()) {
			final String topic = link.getKey();
			final String store = link.getValue();

			final IStoreMessageChannel<I, E> channel = channelFactory.createChannel(topic, store);

			// A custom publisher is used only when one is registered and non-null for this topic.
			// Otherwise the default publisher writes to the mapped store.
			if (tupleMapping != null && tupleMapping.get(topic) != null) {
				final ITuplePublisher<I> tuplePublisher = tupleMapping.get(topic);

				// The custom publisher is wrapped with the transaction manager of the factory's
				// transactional writer. The default branch uses the single-argument wrapper
				// instead.
				final ITransactionManager tm = channelFactory.getTransactionalWriter().asTransactionManager();

				final ITuplePublisher<I> autoCommitTuplePublisher =
						new AutoCommitTuplePublisher<>(
								tuplePublisher,
								tm);

				channel.withPublisher(autoCommitTuplePublisher);
			} else {
				final TuplePublisher<I> tuplePublisher =
						new TuplePublisher<>(channelFactory.getDatastore(), store);

				final ITuplePublisher<I> autoCommitTuplePublisher =
						new AutoCommitTuplePublisher<>(tuplePublisher);

				channel.withPublisher(autoCommitTuplePublisher);
			}

			// The publisher is attached before the source gets the channel, so the channel already
			// has a publisher when the source starts using it.
			source.listen(channel);
		}
	}
}
