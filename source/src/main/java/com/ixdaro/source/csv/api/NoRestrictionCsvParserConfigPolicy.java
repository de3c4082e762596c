/*
 * Lets parsing read every line of every file, one by one, never interrupting.
 */
package com.ixdaro.source.csv.api;

/**
 * {@link ICsvParserConfigPolicy} with no limit or skips.
 */
@Deprecated(since = "6.1.1", forRemoval = true)
public final class NoRestrictionCsvParserConfigPolicy implements ICsvParserConfigPolicy {

	@Override
	public CsvParserReadingInfo getInfo(final int lineCount, final long firstLine, final int skipped) {
		// Skips header lines only where firstLine is 0: skipped 2 gives first 2, any other
		// firstLine gives 0.
		final int first = firstLine == 0 ? skipped : 0;
		return new CsvParserReadingInfo(first, lineCount, 1);
	}

	@Override
	public boolean isInterrupted() {
		return false;
	}

	@Override
	public boolean canReadFile(final ICsvDataProvider<?> file) {
		return true;
	}

}
