package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.datastore.api.transaction.ITransactionManager;
import com.ixdaro.database.datastore.api.transaction.ITransactionalWriter;
import com.ixdaro.database.datastore.api.transaction.stats.IDatastoreSchemaTransactionInformation;
import com.ixdaro.source.common.api.IMessageChannel;
import com.ixdaro.source.common.api.ISource;
import com.ixdaro.source.common.api.IStoreMessageChannel;
import com.ixdaro.source.common.api.IStoreMessageChannelFactory;
import com.ixdaro.source.common.api.ITuplePublisher;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.mvcc.api.IEpoch;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Fetch mechanism to provide stateless feeding to the datastore.
 * <p>
 * In order to fetch into the datastore, you can call the {@link #fetch(ISource)} method with the
 * {@link ISource} which will be used to get data and feed them into the datastore.
 * ALL {@link IMessageChannel message channels} and
 * {@link com.ixdaro.source.common.api.ITuplePublisher tuple publishers} used to create this
 * {@link Fetch} will receive data from the {@link ISource}.
 * <p>
 * As the transaction starts when the fetch method is called, the fetch method will be blocking.
 * If you don't want to use this stateless fetch mechanism, a transaction must be started before
 * loading into the datastore and must be ended (commited or rollbacked) after the loading. In
 * most cases, you start the transaction, call the {@link ISource#fetch(List) fetch} method on the
 * given {@link ISource} with the {@link IMessageChannel}s, and then commit the transaction.
 * <p>
 * It is <b>NOT RECOMMENDED</b> to create several instances sharing {@link ITuplePublisher}s and
 * to call {@link #fetch(ISource)} simultaneously on each of them, since the target stores of
 * one instance might be locked by another instance's fetch.
 */
public final class Fetch<I, E> {

	/** Logger. */
	private static final Logger OLD_LOGGER = Logger.getLogger(Fetch.class.getName());
	/** Logger. */
	private static final Logger LOGGER = SourceLoggerConstants.SOURCE_LOGGER;

	/** Writer used to perform transactions. */
	private final ITransactionalWriter transactionalWriter;
	/** Message channels used by this feeding mechanism. */
	private final List<? extends IMessageChannel<I, E>> channels;
	/** The list of store names to fetch data into. */
	private final String[] stores;

	/**
	 * Creates a {@link Fetch} from a list of channels and a {@link ITransactionalWriter}.
	 *
	 * @param transactionalWriter datastore in which the data will be fetched
	 * @param channels            the list of {@link IMessageChannel}s to use to fetch data from the
	 *                            source
	 */
	public Fetch(
			final ITransactionalWriter transactionalWriter,
			final List<? extends IMessageChannel<I, E>> channels) {
		this(transactionalWriter, channels, null);
	}

	/**
	 * Creates a {@link Fetch} from a list of channels and a {@link ITransactionalWriter}.
	 *
	 * @param transactionalWriter datastore in which the data will be fetched
	 * @param channels            the list of {@link IMessageChannel}s to use to fetch data from the
	 *                            source
	 * @param stores              the stores to fetch into, can be <code>null</code>
	 */
	public Fetch(
			final ITransactionalWriter transactionalWriter,
			final List<? extends IMessageChannel<I, E>> channels,
			final @Nullable List<String> stores) {
		this.transactionalWriter = transactionalWriter;
		this.channels = channels;
		// Duplicates are removed through a HashSet, so the order of stores is not kept. Null stays
		// null and is passed as such when the transaction starts.
		this.stores = stores == null ? null : new HashSet<>(stores).toArray(new String[0]);
	}

	/**
	 * Creates a {@link Fetch} from a {@link IStoreMessageChannelFactory}, fetching into all the
	 * tables of its schema description.
	 * An identity mapping will be used between topics of the channel factory and target stores.
	 *
	 * @param channelFactory the {@link IStoreMessageChannelFactory} of message channels will fetch
	 *                       data into the datastore
	 */
	public Fetch(IStoreMessageChannelFactory<I, E> channelFactory) {
		// Fetches into every table of the schema description, each topic mapped to the store of
		// the same name.
		this(channelFactory, defaultMapping(channelFactory.getSchemaDescription().getTableNames()), null);
	}

	/**
	 * Creates a {@link Fetch} from a {@link IStoreMessageChannelFactory} and a list of store names
	 * to fetch into.
	 * An identity mapping will be used between topics of the channel factory and target stores.
	 *
	 * @param channelFactory the {@link IStoreMessageChannelFactory} of message channels will fetch
	 *                       data into the datastore
	 * @param stores         the store names, should be a subset of those in the schema description
	 */
	public Fetch(IStoreMessageChannelFactory<I, E> channelFactory, @Nullable Collection<String> stores) {
		this(channelFactory, defaultMapping(stores != null ? stores : channelFactory.getSchemaDescription().getTableNames()), null);
	}

	/**
	 * Creates a {@link Fetch} from a {@link IStoreMessageChannelFactory} and a list of store names
	 * to fetch into.
	 * An identity mapping will be used between topics of the channel factory and target stores.
	 * The list of {@link ITuplePublisher} can contain more or less {@link ITuplePublisher}s than stores
	 * to load (only the ones matching a store will be used).
	 *
	 * @param channelFactory the {@link IStoreMessageChannelFactory} of message channels will fetch
	 *                       data into the datastore
	 * @param stores         the store names, should be a subset of those in the schema description
	 * @param tupleMapping   the list of {@link ITuplePublisher}s, optional
	 */
	public Fetch(
			IStoreMessageChannelFactory<I, E> channelFactory,
			@Nullable Collection<String> stores,
			Map<String, ITuplePublisher<I>> tupleMapping) {
		this(
				channelFactory,
				defaultMapping(stores != null ? stores : channelFactory.getSchemaDescription().getTableNames()),
				tupleMapping
		);
	}

	/**
	 * Creates a {@link Fetch} from a {@link IStoreMessageChannelFactory}, a {@link Map} describing
	 * the mapping between topics and target stores, and a list of {@link ITuplePublisher} (will be
	 * matched with the corresponding {@link IMessageChannel} based on their topics).
	 *
	 * @param channelFactory the {@link IStoreMessageChannelFactory} of message channels will fetch
	 *                       data into the datastore
	 * @param mapping        to describe the connection between topics and stores.
	 * @param tupleMapping   the list of {@link ITuplePublisher}s, optional
	 */
	public Fetch(
			IStoreMessageChannelFactory<I, E> channelFactory,
			Map<String, String> mapping,
			@Nullable Map<String, ITuplePublisher<I>> tupleMapping) {
		List<IStoreMessageChannel<I, E>> tempChannels = new ArrayList<>();
		// Starts from every mapped store. Stores written by custom publishers are added below,
		// since they may differ from the channel's store.
		Set<String> blockedStores = new HashSet<>(mapping.values());
		for (Map.Entry<String, String> link : mapping.entrySet()) {
			String topic = link.getKey();
			String store = link.getValue();
			IStoreMessageChannel<I, E> channel = channelFactory.createChannel(topic, store);
			// Topics with no entry, or a null entry, keep the channel's default publisher.
			if (tupleMapping != null && tupleMapping.get(topic) != null) {
				ITuplePublisher<I> tuplePublisher = tupleMapping.get(topic);
				blockedStores.addAll(
						tuplePublisher.getTargetStores()
				);
				channel.withPublisher(tuplePublisher);
			}
			tempChannels.add(channel);
		}

		this.transactionalWriter = channelFactory.getTransactionalWriter();
		this.channels = tempChannels;
		// The transaction will lock exactly the mapped stores plus the custom publishers' target
		// stores.
		this.stores = blockedStores.toArray(new String[0]);
	}

	/**
	 * Builds an identity mapping between topics and stores, keeping the order of the given stores.
	 *
	 * @param stores the store names
	 * @return the mapping of each store name to itself
	 */
	public static Map<String, String> defaultMapping(Collection<String> stores) {
		// A LinkedHashMap keeps the given order, so channels are created in store order. Duplicate
		// names collapse into one entry.
		Map<String, String> mapping = new LinkedHashMap<>(stores.size());
		for (String store : stores) {
			mapping.put(store, store);
		}
		return mapping;
	}

	/**
	 * Start a transaction on the target datastore, fetch from the given
	 * {@link ISource source} and commit the transaction if everything worked properly.
	 * <p>
	 * Transaction will be committed on {@link IEpoch#MASTER_BRANCH_NAME master branch}.
	 *
	 * @param source the source that feeds the datastore
	 * @return contextual information on the schema transaction executed, memory usage summary etc.
	 */
	public IDatastoreSchemaTransactionInformation fetch(ISource<I, E> source) {
		// Without an explicit branch, data is committed on the master branch.
		return fetch(source, IEpoch.MASTER_BRANCH_NAME);
	}

	/**
	 * Start a transaction on the target datastore, fetch from the given
	 * {@link ISource source} and commit the transaction if everything worked properly.
	 *
	 * @param source the source that feeds the datastore
	 * @param branch the branch on which data should be published
	 * @return contextual information on the schema transaction executed, memory usage summary etc.
	 */
	public IDatastoreSchemaTransactionInformation fetch(
			final ISource<I, E> source,
			final String branch) {
		// A null parent is passed through to startTransactionFromBranch.
		return fetch(source, branch, null);
	}

	/**
	 * Start a transaction on the target datastore, fetch from the given
	 * {@link ISource source} and commit the transaction if everything worked properly.
	 *
	 * @param source the source that feeds the datastore
	 * @param branch the branch on which data should be published
	 * @param parent the branch on which the branch should be based, can be <code>null</code>
	 * @return contextual information on the schema transaction executed, memory usage summary etc.
	 */
	public IDatastoreSchemaTransactionInformation fetch(final ISource<I, E> source, final String branch, final String parent) {
		final ITransactionManager transactionManager = this.transactionalWriter.asTransactionManager();
		try {
			// Only these stores are locked. This may be null when the instance was built with null
			// stores.
			transactionManager.startTransactionFromBranch(branch, parent, this.stores);
		} catch (Exception te) {
			final String msg = "An error occurred when starting a new transaction to load into " + this.channels + ".";
			// Runtime exceptions are rethrown unchanged; only checked ones are wrapped with the
			// message.
			if (te instanceof RuntimeException re) {
				throw re;
			} else {
				throw new IxdaRoRuntimeException(msg, te);
			}
		}
		try {
			doFetch(source);

		} catch (Exception e) {
			final String msg = "An error occurred when fetching data into " + this.channels + ".";
			try {
				// Any failure from the source or the channels rolls back the transaction, runtime
				// exceptions included.
				transactionManager.rollbackTransaction();
			} catch (DatastoreTransactionException re) {
				// The fetch error is logged here because the exception thrown next carries only
				// the rollback failure as its cause.
				LoggerSwitcher.severe(
						OLD_LOGGER,
						LOGGER,
						() -> msg,
						e
				);
				throw new IxdaRoRuntimeException(
						"Automatic transaction rollback following an error: the transaction" +
						" rollback has failed.",
						re);
			}
			throw new IxdaRoRuntimeException(msg, e);
		}

		try {
			// The commit runs outside the fetch try block, so a failed commit triggers no rollback
			// here.
			return transactionManager.commitTransaction();
		} catch (Exception ex) {
			final String msg = "An error occurred during the commit of a transaction after loading into " + this.channels + ".";
			if (ex instanceof RuntimeException re) {
				throw re;
			} else {
				throw new IxdaRoRuntimeException(msg, ex);
			}
		}
	}

	private void doFetch(final ISource<I, E> source) {
		source.fetch(this.channels);
	}


}
