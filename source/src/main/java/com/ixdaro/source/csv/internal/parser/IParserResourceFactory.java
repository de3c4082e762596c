/*
 * Creates IParserResource instances, the reusable buffers a parser works with.
 */
package com.ixdaro.source.csv.internal.parser;

public interface IParserResourceFactory {

	IParserResource create();

}
