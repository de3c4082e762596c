package com.ixdaro.source.common.api;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.database.datastore.api.description.IDatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.transaction.ITransactionalWriter;

import java.util.List;

public interface IStoreMessageChannelFactory<InputT, OutputT> {

	/**
	 * Creates an {@link IStoreMessageChannel}.
	 *
	 * @param topic     Topic of the channel.
	 * @param storeName Name of the store.
	 * @return A configured message channel
	 */
	IStoreMessageChannel<InputT, OutputT> createChannel(String topic, String storeName);

	/**
	 * Creates an {@link IStoreMessageChannel} with the given publisher.
	 *
	 * @param topic     Topic of the channel.
	 * @param storeName Name of the store.
	 * @param publisher Publisher of the channel.
	 * @return A configured message channel
	 */
	IStoreMessageChannel<InputT, OutputT> createChannel(String topic, String storeName,
	                                                    ITuplePublisher<InputT> publisher);

	ITransactionalWriter getTransactionalWriter();

	IDatastoreSchemaDescription getSchemaDescription();

	IDatastore getDatastore();

	/**
	 * Set the list of calculated columns that must be executed.
	 *
	 * @param topic topic for which the calculated column will be executed
	 * @param store store for which the calculated column will be executed
	 * @param calculators calculated columns
	 */
	void setCalculatedColumns(String topic, String store, List<IColumnCalculator<OutputT>> calculators);

}
