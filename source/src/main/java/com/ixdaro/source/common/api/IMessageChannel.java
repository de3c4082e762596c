package com.ixdaro.source.common.api;

import com.ixdaro.source.common.api.report.IMessageHandler;

import java.util.Collection;

/**
 * Channel in which {@link IMessage}s can be created and sent.
 *
 * @param <I> message identifier type
 * @param <E> message entry type
 */
public interface IMessageChannel<I, E> {

	/**
	 * Gets the topic for which this channel is responsible.
	 *
	 * @return the topic
	 */
	String getTopic();

	/**
	 * Creates a new message with the specified identifier.
	 *
	 * @param identifier message identifier
	 * @param <T> actual type of the identifier
	 * @return a new message
	 */
	<T extends I> IMessage<T, E> newMessage(T identifier);

	/**
	 * Sends the specified message.
	 *
	 * @param message message to send
	 * @param <T> identifier type
	 */
	<T extends I> void send(IMessage<T, E> message);

	/**
	 * Creates and sends a message whose identifier is the specified identifier and whose contents is
	 * the provided collection.
	 *
	 * @param messageIdentifier message identifier
	 * @param messageEntries message entries
	 * @param <T> identifier type
	 */
	<T extends I> void sendMessage(T messageIdentifier, Collection<? extends E> messageEntries);

	/**
	 * Returns a new channel identical to this one but whose messages processing include a message
	 * handler.
	 *
	 * @param messageHandler new channel message handler
	 * @return a new channel identical to this one but whose messages processing include a message
	 *         handler
	 */
	IMessageChannel<I, E> withMessageHandler(IMessageHandler<I> messageHandler);

}
