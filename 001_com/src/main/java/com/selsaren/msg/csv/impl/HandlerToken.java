/*
 * Listener key that, when cancelled, removes its listener from the list it was given; the list is
 * held by reference, so the removal changes the owner's list.
 */
package com.selsaren.msg.csv.impl;

import com.selsaren.msg.IListenerKey;
import com.selsaren.msg.csv.IFileListener;

import java.util.List;

/**
 *
 * {@link IListenerKey} implementation.
 *
 *
 */
public class HandlerToken implements IListenerKey {

	protected List<IFileListener<?>> filesListener;
	protected IFileListener<?> listener;

	/**
	 * Constructor.
	 *
	 * @param filesListener
	 * @param listener
	 */
	public HandlerToken(List<IFileListener<?>> filesListener, IFileListener<?> listener) {
		super();
		this.filesListener = filesListener;
		this.listener = listener;
	}

	@Override
	public void cancel() {
		// List.remove(Object) drops only the first equal entry.
		filesListener.remove(listener);
	}

}
