/*
 * Adds access to a list of tuples to a message chunk.
 */
package com.ixdaro.source.common.api;

import java.util.List;

public interface IStoreMessageChunk<E> extends IMessageChunk<E> {

	List<Object[]> getTuples();

}
