package com.ixdaro.source.common.api;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Data source. A source is responsible for producing messages sent to {@link IMessageChannel}s.
 *
 * @param <I> identifier type of {@link IMessage}s produced by the source
 * @param <E> entry type of {@link IMessage}s produced by the source
 */
public interface ISource<I, E> {

	/**
	 * Gets the name of the source.
	 *
	 * @return the name of the source
	 */
	String getName();

	/**
	 * Gets the list of topics the source is compatible with.
	 *
	 * @return the list of topics the source is compatible with
	 */
	List<String> getTopics();

	/**
	 * Executes the {@link ISource} for the specified {@link IMessageChannel}s.
	 *
	 * @param channels channels to fetch to
	 * @return report of publication
	 */
	Map<String, ? extends ITopicParsingReport> fetch(
			Collection<? extends IMessageChannel<I, E>> channels);

	/**
	 * Registers a listener for the specified {@link IMessageChannel}.
	 *
	 * @param channel channel to listen
	 * @return the subscription key
	 */
	IListenerKey listen(IMessageChannel<I, E> channel);

}
