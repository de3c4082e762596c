/*
 * Fans each message out over a list of channels. newMessage makes a CompositeMessage holding one
 * message per channel, and its newChunk makes a CompositeChunk holding one chunk per message.
 * send, append and the chunk's append then pair these up by list position. Messages and chunks
 * must therefore come from this same composite, and the list must not change between creation and
 * send. sendMessage bypasses this and lets each channel build its own message from the same
 * entries.
 */
package com.ixdaro.source.common.internal;

import com.ixdaro.source.common.api.IMessage;
import com.ixdaro.source.common.api.IMessageChannel;
import com.ixdaro.source.common.api.IMessageChunk;
import com.ixdaro.source.common.api.report.IMessageHandler;
import com.ixdaro.source.common.api.report.IPublicationInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Message channel forwarding each message to several channels of the same topic.
 *
 * @param <I> message identifier type
 * @param <E> message entry type
 */
public class CompositeMessageChannel<I, E> implements IMessageChannel<I, E> {

	/** The channels that receive the messages. */
	protected final List<? extends IMessageChannel<I, E>> channels;

	/**
	 * Constructor.
	 *
	 * @param channels channels of the same topic
	 */
	public CompositeMessageChannel(final List<? extends IMessageChannel<I, E>> channels) {
		// The list is kept as given, not copied.
		this.channels = channels;
	}

	@Override
	public String getTopic() {
		// The topic is taken from the first channel alone, so an empty list makes this throw.
		return channels.get(0).getTopic();
	}

	@Override
	public <T extends I> IMessage<T, E> newMessage(final T identifier) {
		final List<IMessage<T, E>> messages = new ArrayList<>(channels.size());
		for (final IMessageChannel<I, E> channel : channels) {
			messages.add(channel.newMessage(identifier));
		}
		return new CompositeMessage<>(identifier, messages);
	}

	@Override
	public <T extends I> void send(final IMessage<T, E> message) {
		// Only a CompositeMessage from newMessage can be sent here; the message at index i goes to
		// channel i.
		final List<IMessage<T, E>> messages = ((CompositeMessage<T, E>) message).messages;
		for (int i = 0; i < channels.size(); i++) {
			channels.get(i).send(messages.get(i));
		}
	}

	@Override
	public <T extends I> void sendMessage(final T messageIdentifier, final Collection<? extends E> messageEntries) {
		for (final IMessageChannel<I, E> channel : channels) {
			channel.sendMessage(messageIdentifier, messageEntries);
		}
	}

	@Override
	public IMessageChannel<I, E> withMessageHandler(final IMessageHandler<I> messageHandler) {
		final List<IMessageChannel<I, E>> handled = new ArrayList<>(channels.size());
		for (final IMessageChannel<I, E> channel : channels) {
			handled.add(channel.withMessageHandler(messageHandler));
		}
		// Returns a new composite, and this one keeps its channels without the handler.
		return new CompositeMessageChannel<>(handled);
	}

	/** A message made of one message per channel. */
	protected static class CompositeMessage<T, E> implements IMessage<T, E> {

		protected final T identifier;
		protected final List<IMessage<T, E>> messages;

		protected CompositeMessage(final T identifier, final List<IMessage<T, E>> messages) {
			this.identifier = identifier;
			this.messages = messages;
		}

		@Override
		public T getIdentifier() {
			return identifier;
		}

		@Override
		public IMessageChunk<E> newChunk() {
			final List<IMessageChunk<E>> chunks = new ArrayList<>(messages.size());
			for (final IMessage<T, E> message : messages) {
				chunks.add(message.newChunk());
			}
			return new CompositeChunk<>(chunks);
		}

		@Override
		public void append(final IMessageChunk<E> chunk) {
			final List<IMessageChunk<E>> chunks = ((CompositeChunk<E>) chunk).chunks;
			for (int i = 0; i < messages.size(); i++) {
				messages.get(i).append(chunks.get(i));
			}
		}

		@Override
		public void onError(final Throwable throwable) {
			// Each inner message receives the event and passes it to its own channel's handler.
			messages.forEach(m -> m.onError(throwable));
		}

		@Override
		public void onStarted() {
			messages.forEach(IMessage::onStarted);
		}

		@Override
		public void onPublished(final IPublicationInfo publicationInfo) {
			messages.forEach(m -> m.onPublished(publicationInfo));
		}
	}

	/** A chunk made of one chunk per channel. */
	protected record CompositeChunk<E>(List<IMessageChunk<E>> chunks) implements IMessageChunk<E> {

		@Override
		public boolean append(final E entry) {
			// Uses |= rather than ||, so every chunk gets the entry even after one has kept it.
			// The result is true if at least one chunk kept it: an entry dropped by one chunk and
			// kept by the other gives true.
			boolean appended = false;
			for (final IMessageChunk<E> chunk : chunks) {
				appended |= chunk.append(entry);
			}
			return appended;
		}
	}
}
