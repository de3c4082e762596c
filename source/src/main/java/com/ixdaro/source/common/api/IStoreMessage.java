package com.ixdaro.source.common.api;

import java.util.List;
import java.util.Map;

/**
 *
 * A store message is the most basic interface to read some data from and define a series of actions
 * (columns, shares, publications) based on it.
 *
 * @param <I> identifier type
 * @param <E> message entry type
 */
public interface IStoreMessage<I, E> extends IMessage<I, E> {

	/**
	 * Creates a new {@link IStoreMessageChunk}.
	 *
	 * @return a new chunk
	 */
	@Override
	IStoreMessageChunk<E> newChunk();

	/**
	 * Indicates whether this message is currently accumulating.
	 * 
	 * @return whether this message is currently accumulating
	 */
	boolean isAccumulating();

	/**
	 * Gets the tuples of this message.
	 *
	 * @return the tuples of this message
	 */
	List<Object[]> getTuples();

	/**
	 * Gets the tuple publisher. The publisher dictates how this message is split between the stores.
	 *
	 * @return the tuple publisher
	 */
	ITuplePublisher<? super I> getTuplePublisher();

	/**
	 * Reads a value from the given tuple for the store {@code storeName}.
	 *
	 * @param storeName name of the store.
	 * @param tuple     tuple to read from
	 * @return the read value
	 */
	Object read(String storeName, Object[] tuple);

	/**
	 * Writes the provided value into the given tuple for the store {@code storeName}.
	 *
	 * @param storeName name of the store.
	 * @param tuple     tuple to write into
	 * @param value     stored value of the field
	 */
	void write(String storeName, Object[] tuple, Object value);

	Map<String, Integer> getColumnIndexes();

}
