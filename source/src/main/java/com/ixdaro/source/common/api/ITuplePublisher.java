package com.ixdaro.source.common.api;

import java.util.Collection;
import java.util.List;

/**
 * Publisher of tuples of an {@link IStoreMessage}.
 *
 * @param <I> identifier type
 */
public interface ITuplePublisher<I> {

	/**
	 * Publishes the tuples of the provided message.
	 *
	 * @param message message the tuples come from
	 * @param tuples tuples to publish
	 */
	void publish(IStoreMessage<? extends I, ?> message, List<Object[]> tuples);

	/**
	 * Gets all name of stores that are eligible for publishing in this publisher.
	 *
	 * @return all name of stores that are eligible for publishing in this publisher
	 */
	Collection<String> getTargetStores();

}
