package com.ixdaro.source.common.api;

/**
 * Represents a chunk of message entries which can be tried to be appended. Chunks can be appended
 * whole or not.
 *
 * @param <E> entry type
 */
public interface IMessageChunk<E> {

	/**
	 * Tries to append the specified entry.
	 *
	 * @param entry entry to append
	 * @return whether the chunk could be appended to or not
	 */
	boolean append(E entry);

}
