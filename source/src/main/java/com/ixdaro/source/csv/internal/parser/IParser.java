package com.ixdaro.source.csv.internal.parser;

import com.ixdaro.source.csv.api.CsvParserReadingInfo;

public interface IParser {

	/**
	 * Parse a channel, and publish the data according to the parsing workload.
	 * 
	 * @param <I> The input type
	 * @param parserTask The parser task
	 * @param parserResource The underlying resources to perform the parsing
	 * @param parsingInfo The locations and format of data to parse
	 * @return The result of the parsing 
	 */
	<I> IParserResult<I> parse(IParserTask<I> parserTask, IParserResource parserResource, CsvParserReadingInfo parsingInfo);

}
