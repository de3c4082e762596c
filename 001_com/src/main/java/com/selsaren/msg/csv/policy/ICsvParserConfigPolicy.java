package com.selsaren.msg.csv.policy;

import com.selsaren.msg.csv.ICsvDataProvider;
import com.selsaren.msg.csv.policy.impl.CsvParserReadingInfo;
import com.selsaren.msg.csv.policy.impl.LineAndFileLimitCsvParserPolicy;
import com.selsaren.msg.csv.policy.impl.NoRestrictionCsvParserConfigPolicy;

/**
 * Policy that defines the number of line read in a CSV parser.
 * It allows filtering in some situation as well as not loading some file
 * according to a passed policy.
 * 
 * To continue the last policy state, a new {@link ICsvParserConfigPolicy} must be created
 * and we do not guarantee that the same line are read
 */
 public interface ICsvParserConfigPolicy {

	static ICsvParserConfigPolicy NO_LIMIT = new NoRestrictionCsvParserConfigPolicy();

 	/**
 	 * A negative lineLimit reads every line; the step must be at least 1 or the constructor
 	 * throws.
 	 */
 	static ICsvParserConfigPolicy linePolicy(long lineLimit, int step) {
 		return new LineAndFileLimitCsvParserPolicy(lineLimit, step);
 	}

 	static ICsvParserConfigPolicy filePolicy(int limit) {
 		// Lines are unlimited with step 1, and at most limit files are accepted.
 		return new LineAndFileLimitCsvParserPolicy(-1, 1, limit);
 	}

 	/**
 	 * @param lineCount number of lines available
 	 * @return the reading info for the current file and lines count
 	 */
 	CsvParserReadingInfo getInfo(int lineCount, long firstRead, int skipped);

 	/**
 	 * check if the file should be parsed according to the parser policy
 	 * @param tFileReadable The reading policy is tied to the file to parse
 	 * @return true if the file must be parsed
 	 */
 	boolean canReadFile(ICsvDataProvider<?> tFileReadable);

 	/**
 	 * True once a line limit is exhausted; parsers use it to stop early.
 	 */
 	boolean isInterrupted();

 }
