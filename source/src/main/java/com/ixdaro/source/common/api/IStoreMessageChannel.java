package com.ixdaro.source.common.api;

/**
 * Open channel in which {@link IStoreMessage}s can be created and sent.
 *
 * @param <I> message identifier type
 * @param <E> message entry type
 *
 */
public interface IStoreMessageChannel<I, E> extends IMessageChannel<I, E> {

	/**
	 * Returns a channel whose messages are published through the provided publisher.
	 *
	 * @param publisher tuple publisher
	 * @return a channel whose messages are published through the provided publisher
	 */
	IStoreMessageChannel<I, E> withPublisher(ITuplePublisher<I> publisher);

	/**
	 * Indicates that messages sent to this channel must be accumulated for later use.
	 *
	 * @return same channel, with overridden accumulation behavior
	 */
	IStoreMessageChannel<I, E> accumulate();

}
