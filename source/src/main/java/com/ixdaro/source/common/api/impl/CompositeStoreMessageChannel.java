package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IMessageChannel;
import com.ixdaro.source.common.api.IStoreCompositeMessageChannel;
import com.ixdaro.source.common.api.IStoreMessageChannel;
import com.ixdaro.source.common.internal.CompositeMessageChannel;

import java.util.List;

/**
 * Composite message channel that pushes messages to the datastore.
 */
public final class CompositeStoreMessageChannel<I, E> extends CompositeMessageChannel<I, E>
		implements IStoreCompositeMessageChannel<I, E> {

	/**
	 * Constructor.
	 *
	 * @param channels list of channels used to push the source data
	 */
	public CompositeStoreMessageChannel(List<? extends IMessageChannel<I, E>> channels) {
		super(channels);
	}

	@Override
	public IStoreCompositeMessageChannel<I, E> accumulate() {
		// A null channel list is tolerated and simply accumulates nothing.
		if (this.channels != null) {
			for (final IMessageChannel<I, E> channel : this.channels) {
				((IStoreMessageChannel<?, ?>) channel).accumulate();
			}
		}
		return this;
	}

}
