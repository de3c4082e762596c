package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.database.datastore.api.transaction.DatastoreTransactionException;
import com.ixdaro.database.internal.schema.DatabaseSchemaUtil;
import com.ixdaro.source.common.api.IStoreMessage;
import com.ixdaro.source.common.api.ITuplePublisher;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

/**
 * Simple {@link ITuplePublisher}
 *
 * calls a {@link #process(IStoreMessage, List)} on the tuples it receives before publishing it.
 *
 * @see #process(IStoreMessage, List)
 */
public class TuplePublisher<I> implements ITuplePublisher<I> {

	/** The datastore to push the data into. */
	@Getter
	protected final IDatastore datastore;
	/** The name of the target stores to push the data into. */
	@Getter
    protected final Collection<String> targetStores;

    /** True to perform only deletions */
	@Getter
	protected final boolean removal;

    /**
     * Adds tuples to every given store; removal is off.
     */
    public TuplePublisher(final IDatastore datastore, final Collection<String> targetStores) {
		this(datastore, targetStores, false);
	}

	/**
	 * Single target store; removal is off.
	 */
	public TuplePublisher(final IDatastore datastore, final String store) {
		this(datastore, Collections.singleton(store), false);
	}

    public TuplePublisher(final IDatastore datastore, final String store, final boolean removal) {
        this.datastore = datastore;
        this.targetStores = Collections.singleton(store);
        this.removal = removal;
    }

    /**
     * Creates a new TuplePublisher
     * @param datastore the target datastore
     * @param targetStores the target store
     * @param removal indicates whether the incoming tuple should be removed from the target store
     */
    public TuplePublisher(final IDatastore datastore, final Collection<String> targetStores, final boolean removal) {
        this.datastore = datastore;
        this.targetStores = targetStores;
        this.removal = removal;
    }

	/**
	 * Pushes the tuple into the store.
	 *
	 */
	@Override
	public void publish(final IStoreMessage<? extends I, ?> message, final List<Object[]> tuple) {
		// process runs once, before the store loop, so every target store receives the same
		// processed tuples.
		final Collection<Object[]> processedTuples = process(message, tuple);
        if (removal) {
            // In removal mode only the key fields are sent. Each store extracts its own keys from
            // the same processed tuples.
            for (String targetStoreName : targetStores) {
                // Calling extractKeyFields to filter out additional data.
                final List<Object[]> extractedKeyFields = DatabaseSchemaUtil.extractKeyFields(
                        this.datastore.getCurrentSchema(),
                        targetStoreName, processedTuples);
                try {
                    // The checked exception is rethrown unchecked, so stores after the failing one
                    // are not processed.
                    this.datastore.getTransactionManager().removeAll(targetStoreName, extractedKeyFields);
                } catch (final DatastoreTransactionException e) {
                    throw new IxdaRoRuntimeException(e);
                }
            }
        } else {
            for (String targetStoreName : targetStores) {
                // Adds the same processed tuples to each target store in turn.
                this.datastore.getTransactionManager().addAll(targetStoreName, processedTuples);
            }
        }
	}

	/**
	 * No-op processing method. Override this method to add processing logic before the tuple is
	 * published to the datastore.
	 *
	 * @param message the tuple message
	 * @param tuples the tuples to be processed before publishing
	 * @return will always return the same collection of tuples given as input.
	 */
	public List<Object[]> process(final IStoreMessage<? extends I, ?> message, final List<Object[]> tuples) {
		// Default hook: returns the input list unchanged.
		return tuples;
	}


}
