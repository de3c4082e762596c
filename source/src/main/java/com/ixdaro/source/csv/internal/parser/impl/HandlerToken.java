package com.ixdaro.source.csv.internal.parser.impl;

import com.ixdaro.source.common.api.IListenerKey;
import com.ixdaro.source.csv.api.IFileListener;

import java.util.List;

/**
 * Handle to remove listener from a list.
 *
 */
public class HandlerToken implements IListenerKey {
    /** List of listener for parsing tasks. */
    protected List<IFileListener<?>> filesListener;

    /** Listener to be removed by this handler. */
    protected IFileListener<?> listener;

    /**
     * Instantiates a new handler token.
     *
     * @param filesListener the file listener list
     * @param listener listener to remove on cancel
     */
    public HandlerToken(List<IFileListener<?>> filesListener, IFileListener<?> listener) {
        this.filesListener = filesListener;
        this.listener = listener;
    }

    @Override
    public void cancel() {
        // Removes the first element equal to the listener from the shared list; a second cancel
        // does nothing unless the listener was added twice.
        this.filesListener.remove(this.listener);
    }
}
