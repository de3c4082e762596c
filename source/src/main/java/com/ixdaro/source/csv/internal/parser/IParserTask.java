package com.ixdaro.source.csv.internal.parser;

import java.util.concurrent.Callable;

/**
 * A parsing task that produces a {@link IParserResult} when called.
 *
 * @param <I> type of the input
 */
public interface IParserTask<I> extends Callable<IParserResult<I>> {

}
