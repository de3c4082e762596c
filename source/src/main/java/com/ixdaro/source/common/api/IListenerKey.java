package com.ixdaro.source.common.api;

/**
 * Represents a subscription. A subscription can be cancelled.
 *
 */
public interface IListenerKey {

	/**
	 * Cancels the subscription, effectively closing it so that no new messages are processed.
	 */
	void cancel();

}
