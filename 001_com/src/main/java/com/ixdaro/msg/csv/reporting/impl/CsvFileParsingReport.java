package com.ixdaro.msg.csv.reporting.impl;

import com.ixdaro.msg.reporting.ICsvAnomaly;
import com.ixdaro.msg.reporting.ICsvFileParsingReport;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Generic class to log and stack the problems occurred during the parsing of a single file. It
 * is designed to be stored in a {@link Map} whose keys are input filenames and values are class
 * instances.
 *
 */
public class CsvFileParsingReport implements ICsvFileParsingReport {
	/** Size of the static arrays. */
	protected static final int ARRAY_SIZE = 1000;
	/** Path to the associated file. */
	protected String file;
	/** {@link Map} where the already caught {@link ICsvAnomaly} are stored, by type. */
	protected Map<ICsvAnomaly.CsvAnomalyTypeEnum, List<ICsvAnomaly>> anomaliesByType =
			Collections.synchronizedMap(new EnumMap<>(ICsvAnomaly.CsvAnomalyTypeEnum.class));
	/** A counter for all the successfully parsed line in this file. */
	protected AtomicInteger parsedLinesCount = new AtomicInteger(0);
	/** The total number of line in the input file. */
	protected long totalLinesCount = 0;
	/** An array showing which lines were successfully parsed. */
	protected List<boolean[]> parsedLines = Collections.synchronizedList(new ArrayList<>());
	/** Max anomalies that will be logged per input file. */
	public static final int maxLoggedAnomalies =
			PropertyRegistry.getInteger(IxdaRoProperty.CSV_PARSING_REPORT_MAX_ANOMALIES, ARRAY_SIZE);
	/** The number of logged anomalies in this file for this dataset. */
	protected AtomicInteger loggedAnomalies = new AtomicInteger(0);
	/** Whether a non-warning anomaly was not stored because the anomaly limit was reached. */
	protected volatile boolean droppedBlockingAnomaly = false;
	/** Time in ns spent reading the input file. */
	protected AtomicLong cumulativeReadingTime = new AtomicLong(0L);
	/** Time in ns spent decoding the bytes to text in the input file. */
	protected AtomicLong cumulativeDecodingTime = new AtomicLong(0L);
	/** Time in ns spent splitting the text in rows in the input file. */
	protected AtomicLong cumulativeSplittingTime = new AtomicLong(0L);
	/** Time in ns spent waiting for a lock in the input file. */
	protected AtomicLong cumulativeWaitingTime = new AtomicLong(0L);

	/**
	 * Constructor.
	 *
	 * @param fileName
	 *            The name of the targeted input file, associated to the monitored dataset.
	 */
	public CsvFileParsingReport(String fileName) {
		file = fileName;
	}

	@Override
	public long getCumulativeReadingTime() {
		return cumulativeReadingTime.get();
	}

	@Override
	public long getCumulativeDecodingTime() {
		return cumulativeDecodingTime.get();
	}

	@Override
	public long getCumulativeSplittingTime() {
		return cumulativeSplittingTime.get();
	}

	@Override
	public long getCumulativeWaitingTime() {
		return cumulativeWaitingTime.get();
	}

	@Override
	public boolean isParsingSuccessful() {
		// If all anomalies are warnings, parsing is successful
		return !droppedBlockingAnomaly && anomaliesByType.values().stream()
				.flatMap(Collection::stream)
				.allMatch(ICsvAnomaly::isWarning);
	}

	@Override
	public String getFilePath() {
		return file;
	}

	@Override
	public long getAnomalyCount() {
		// This counts only stored anomalies, so it stops growing once maxLoggedAnomalies is
		// reached, even if more were reported.
		return anomaliesByType.values().stream().mapToLong(List::size).sum();
	}

	@Override
	public long getParsedLinesCount() {
		return parsedLinesCount.get();
	}

	@Override
	public long getErroneousLinesCount() {
		// This is only meaningful after recordTotalLinesCount has been called; until then the
		// result is zero or negative.
		return totalLinesCount - parsedLinesCount.get();
	}

	@Override
	public long getTotalLinesCount() {
		return this.totalLinesCount;
	}

	@Override
	public boolean isLineSuccessfullyParsed(int index) {
		// Lines are tracked in chunks of ARRAY_SIZE; with 1000, line 2345 is chunk 2, slot 345. An
		// index past the last allocated chunk was never parsed, so it returns false.
		if (index / ARRAY_SIZE >= parsedLines.size()) {
			return false;
		}
		return parsedLines.get(index / ARRAY_SIZE)[index % ARRAY_SIZE];
	}

	@Override
	public List<ICsvAnomaly> getAnomalies() {
		return anomaliesByType.values().stream()
				.flatMap(Collection::stream)
				.collect(Collectors.toList());
	}

	@Override
	public Map<ICsvAnomaly.CsvAnomalyTypeEnum, List<ICsvAnomaly>> getAnomaliesByType() {
		return anomaliesByType;
	}

	@Override
	public void registerAnomaly(ICsvAnomaly anomaly) {
		// The counter goes up even for dropped anomalies, so only the first maxLoggedAnomalies
		// calls per file are stored.
		if (loggedAnomalies.getAndIncrement() < maxLoggedAnomalies) {
			// putIfAbsent on the synchronized map makes sure concurrent callers share one list per
			// type before adding.
			anomaliesByType.putIfAbsent(
					anomaly.getType(),
					Collections.synchronizedList(new ArrayList<>()));
			anomaliesByType.get(anomaly.getType()).add(anomaly);
		} else if (!anomaly.isWarning()) {
			droppedBlockingAnomaly = true;
		}
	}

	@Override
	public void recordTotalLinesCount(int lineCount) {
		this.totalLinesCount = lineCount;
	}

	@Override
	public void recordCumulativeReadingTime(long readingTime) {
		this.cumulativeReadingTime.addAndGet(readingTime);
	}

	@Override
	public void recordCumulativeDecodingTime(long decodingTime) {
		this.cumulativeDecodingTime.addAndGet(decodingTime);
	}

	@Override
	public void recordCumulativeWaitingTime(long waitingTime) {
		this.cumulativeWaitingTime.addAndGet(waitingTime);
	}

	@Override
	public void recordCumulativeSplittingTime(long splittingTime) {
		this.cumulativeSplittingTime.addAndGet(splittingTime);
	}

	@Override
	public void recordLineSuccessfullyParsed(long lineIndex) {
		parsedLinesCount.getAndIncrement();

		// The line index is split into a chunk and a slot, so line 2345 sets slot 345 of chunk 2.
		final int chunkIndex = (int) (lineIndex / ARRAY_SIZE);
		// Chunks are appended until the target chunk exists, so indexes that skip ahead still get
		// every chunk in between.
		while (parsedLines.size() <= chunkIndex) {
			parsedLines.add(new boolean[ARRAY_SIZE]);
		}
		parsedLines.get(chunkIndex)[(int) (lineIndex % ARRAY_SIZE)] = true;
	}


}
