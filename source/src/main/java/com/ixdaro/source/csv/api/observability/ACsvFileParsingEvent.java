package com.ixdaro.source.csv.api.observability;

import com.ixdaro.source.csv.api.report.IParsingInfo;
import com.ixdaro.tech.observability.internal.health.AHealthEvent;

import java.util.Set;

import lombok.Getter;

/**
 * Base class of the CSV events related to the file parsing.
 */
@Getter
public abstract sealed class ACsvFileParsingEvent extends AHealthEvent
		implements ICsvSourceHealthEventHandler.ICsvHealthEvent
		permits CsvFileParsingDone, CsvFileParsingFailure,
				CsvFileParsingProgress {

	/**
	 * The tags common to all the {@link ACsvFileParsingEvent}.
	 */
	private static final Set<String> TAGS = Set.of("csv", "parsing", "source");

	/**
	 * The name of the file.
	 */
	private final String fileName;

	/**
	 * The information about the file parsing.
	 */
	private final IParsingInfo parsingInfo;

	/**
	 * @param fileName
	 *            name of the file
	 * @param parsingInfo
	 *            {@link IParsingInfo}
	 */
	ACsvFileParsingEvent(String fileName, IParsingInfo parsingInfo) {
		this.fileName = fileName;
		this.parsingInfo = parsingInfo;
	}

	@Override
	public Set<String> getTags() {
		return TAGS;
	}
}
