package com.ixdaro.source.common.api;

/**
 * Composite channel of store messages.
 *
 * @param <I> identifier type
 * @param <E> message entry type
 *
 */
public interface IStoreCompositeMessageChannel<I, E> extends IMessageChannel<I, E> {

	/**
	 * Indicates that messages sent to this channel must be accumulated for later use.
	 *
	 * @return same channel, with overridden accumulation behavior
	 */
	IStoreCompositeMessageChannel<I, E> accumulate();

}
