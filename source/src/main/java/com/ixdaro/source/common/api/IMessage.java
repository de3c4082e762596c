package com.ixdaro.source.common.api;

import com.ixdaro.source.common.api.report.IPublicationInfo;

/**
 * Represents a single message.
 *
 * @param <I> identifier type
 * @param <E> message entry type
 */
public interface IMessage<I, E> {

	/**
	 * Returns the message identifier.
	 *
	 * @return the message identifier
	 */
	I getIdentifier();

	/**
	 * Creates a new {@link IMessageChunk} whose type is bound to the message's.
	 *
	 * @return a new chunk
	 */
	IMessageChunk<E> newChunk();

	/**
	 * Appends some message entries to the message.
	 *
	 * @param chunk chunk to append
	 */
	void append(IMessageChunk<E> chunk);

	/**
	 * Callback called to notify the message that it could not be appended completely.
	 *
	 * @param throwable exception that occurred during message processing
	 */
	void onError(Throwable throwable);

	/**
	 * Callback called to notify the message that it has been considered for publication.
	 */
	void onStarted();

	/**
	 * Callback called to notify the message that it has been published.
	 *
	 * @param publicationInfo publication report
	 */
	void onPublished(IPublicationInfo publicationInfo);

}
