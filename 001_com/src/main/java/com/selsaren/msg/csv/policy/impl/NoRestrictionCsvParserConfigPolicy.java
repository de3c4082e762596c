package com.selsaren.msg.csv.policy.impl;

import com.selsaren.msg.csv.ICsvDataProvider;
import com.selsaren.msg.csv.policy.ICsvParserConfigPolicy;

/**
 * No Limiter reading policy.
 * The read step is always 1 as there is no limit to apply.
 * 
 */
 public class NoRestrictionCsvParserConfigPolicy implements ICsvParserConfigPolicy {

 	/** 
 	 * {@inheritDoc}
 	 * 
 	 * 
 	 * reads all available lines with a step of 1
 	 */
 	@Override
	public CsvParserReadingInfo getInfo(int lineCount, long char0, int char0line) {
 		
 		// the parser is the first parser of the file : the skipped lines should be skipped
 		final int readstart = (char0 == 0) ? char0line : 0;
 	
 		final var info = new CsvParserReadingInfo(readstart, lineCount, 1);
 		return info;
 	}

 	@Override
 	public boolean isInterrupted() {
 		return false;
 	}

 	/** 
 	 * {@inheritDoc}
 	 * 
 	 * returns always true
 	 */
 	@Override
 	public boolean canReadFile(ICsvDataProvider<?> tFileReadable) {
 		return true;
 	}
 	
 }
