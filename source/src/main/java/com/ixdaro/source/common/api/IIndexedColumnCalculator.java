package com.ixdaro.source.common.api;

/**
 * Common interface for column calculators that access data by position in an incoming context.
 *
 */
public interface IIndexedColumnCalculator {

	/**
	 * Gets the position in an incoming transaction context from where the calculator extracts
	 * its incoming data.
	 *
	 * @return the position in an incoming context from where the calculator extracts its incoming
	 *         data
	 */
	public int getSourcePosition();

	/**
	 * Sets the position in an incoming transaction context from where the calculator extracts its
	 * incoming data.
	 *
	 * @param position the position in an incoming context from where the calculator extracts its
	 *        incoming data
	 */
	public void setSourcePosition(int position);
}
