package com.ixdaro.source.common.api.report;

/**
 * Handler notified of the life of the messages of a channel.
 *
 * @param <I> message identifier type
 */
public interface IMessageHandler<I> {

	/**
	 * Called when the message is considered for publication.
	 *
	 * @param identifier identifier of the message
	 */
	default void onStarted(I identifier) {}

	/**
	 * Called when the message has been published.
	 *
	 * @param identifier identifier of the message
	 * @param publicationInfo publication report
	 */
	default void onPublished(I identifier, IPublicationInfo publicationInfo) {}

	/**
	 * Called when the message could not be appended completely.
	 *
	 * @param identifier identifier of the message
	 * @param throwable exception that occurred during message processing
	 */
	default void onError(I identifier, Throwable throwable) {}

}
