package com.ixdaro.source.common.api;

/**
 * Exposes a topic through a single name accessor.
 */
public interface ITopic {

	String getName();

}
