/*
 * Checks what the CSV source reports about the files it parses. This covers the anomalies and
 * counts of each file, the cap on stored anomalies, the switch that turns reports on, the line and
 * file policies of the parser, and the health events that reach registered handlers. It reuses the
 * table and the load and fetch helpers of CsvLoadTest, so each load runs in its own transaction on
 * a fresh datastore. Tests that watch health events add handlers to the static dispatcher and
 * remove them in a finally block, so that later tests do not receive their events.
 */
package com.ixdaro.source.csv;

import static com.ixdaro.source.csv.CsvLoadTest.TABLE;
import static com.ixdaro.source.csv.CsvLoadTest.columns;
import static com.ixdaro.source.csv.CsvLoadTest.datastore;
import static com.ixdaro.source.csv.CsvLoadTest.fetch;
import static com.ixdaro.source.csv.CsvLoadTest.load;
import static com.ixdaro.source.csv.CsvLoadTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.datastore.internal.Datastore;
import com.ixdaro.source.csv.api.CsvParserConfiguration;
import com.ixdaro.source.csv.api.CsvSourceConfiguration;
import com.ixdaro.source.csv.api.ICsvParserConfigPolicy;
import com.ixdaro.source.csv.api.observability.CsvFileParsingDone;
import com.ixdaro.source.csv.api.observability.CsvFileParsingFailure;
import com.ixdaro.source.csv.api.observability.CsvLineParsingFailure;
import com.ixdaro.source.csv.api.observability.ICsvSourceHealthEventHandler;
import com.ixdaro.source.csv.api.observability.LoggingCsvHealthEventHandler;
import com.ixdaro.source.csv.api.report.ICsvAnomaly;
import com.ixdaro.source.csv.api.report.ICsvAnomaly.CsvAnomalyTypeEnum;
import com.ixdaro.source.csv.api.report.ICsvFileParsingReport;
import com.ixdaro.source.csv.api.report.ICsvTopicParsingReport;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.observability.api.health.IHealthEvent;
import com.ixdaro.tech.observability.api.health.IHealthEventDispatcher;
import com.ixdaro.tech.observability.api.health.ILoggingHealthEventHandler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The parsing reports, their anomalies, the parser policies and the health events of the CSV source. */
class CsvParsingReportTest {

	/**
	 * Every topic here points at this whole directory, so each file a test writes is loaded.
	 */
	@TempDir
	Path dir;

	/**
	 * Creates or overwrites the file and returns its path.
	 */
	Path write(String name, String content) throws Exception {
		return Files.writeString(dir.resolve(name), content);
	}

	/**
	 * Tests that call this write a single file, so the first file report is the only one.
	 */
	static ICsvFileParsingReport fileReport(ICsvTopicParsingReport report) {
		return report.getReportByFile().values().iterator().next();
	}

	/**
	 * Turns each anomaly into "line:TYPE", for example "1:TOO_MANY_COLUMNS", sorted by line so
	 * that the order in which anomalies were found does not matter.
	 */
	static List<String> anomalies(ICsvFileParsingReport report) {
		return report.getAnomalies().stream()
				.sorted(Comparator.comparingLong(ICsvAnomaly::getLine))
				.map(a -> a.getLine() + ":" + a.getType())
				.toList();
	}

	/**
	 * The ids of the stored rows, in ascending order.
	 */
	static List<Object> ids(Datastore datastore) {
		return rows(datastore).stream().map(row -> row.get(0)).toList();
	}

	@Test
	void reportsEachBadLineAndLoadsTheGoodOnes() throws Exception {
		// Zero-based lines: 0 is good, 1 has a fourth column, 2 lacks the price, 3 has a price
		// that is not a number, and 4 is good.
		write("mixed.csv", "1,Alice,12.5\n2,Bob,7,extra\n3,Carol\n4,Dan,cheap\n5,Eve,1\n");
		final Datastore datastore = datastore();

		final ICsvFileParsingReport report =
				fileReport(load(datastore, f -> f.createTopic(TABLE, columns("id", "name", "price"), dir.toString())));

		// the incomplete line is accepted (a warning), the others are refused
		assertEquals(List.of(1, 3, 5), ids(datastore));
		// Three anomalies, one for each bad line, numbered from zero.
		assertEquals(List.of("1:TOO_MANY_COLUMNS", "2:NOT_ENOUGH_COLUMNS", "3:VALUE_PARSE"), anomalies(report));
		assertEquals(2, report.getErroneousLinesCount());
		// The report keeps the full path of the file, not just its name.
		assertEquals(dir.resolve("mixed.csv").toString(), report.getFilePath());
	}

	@Test
	void aCharacterThatTheCharsetCannotDecodeFailsTheFile() throws Exception {
		// In ISO-8859-1 the é is a single byte that is not valid UTF-8, so reading the file as
		// UTF-8 fails.
		Files.write(dir.resolve("latin1.csv"), "1,Zo\u00e9,1\n".getBytes(StandardCharsets.ISO_8859_1));
		final List<IHealthEvent> events = new CopyOnWriteArrayList<>();
		// The handler only collects events. The list is copy-on-write so that adding events from
		// any thread is safe while the test reads it.
		final ICsvSourceHealthEventHandler handler = events::add;
		IHealthEventDispatcher.addEventHandler(handler);
		try {
			final ICsvFileParsingReport report = fileReport(load(datastore(), f -> f.createTopic(TABLE,
					CsvParserConfiguration.builder().withColumnNames(List.of("id", "name", "price"))
							.charset(StandardCharsets.UTF_8).build(), dir.toString())));

			// The whole file yields a single anomaly of type CHARACTER_DECODING, with no line
			// anomalies.
			assertEquals(List.of(CsvAnomalyTypeEnum.CHARACTER_DECODING),
					report.getAnomalies().stream().map(ICsvAnomaly::getType).toList());
			assertTrue(events.stream().anyMatch(CsvFileParsingFailure.class::isInstance));
		} finally {
			// Removed in finally so that a failed assertion does not leave the handler registered
			// for later tests.
			IHealthEventDispatcher.removeEventHandler(handler);
		}
	}

	@Test
	void theDoneEventCarriesTheFailureOfTheLastTask() throws Exception {
		// one parser thread and a 1 KB buffer: the second and last task fails on the unclosed quote
		write("quote.csv", "1,Alice,1\n".repeat(200) + "2,\"Bob,1\n");
		final List<IHealthEvent> events = new CopyOnWriteArrayList<>();
		final ICsvSourceHealthEventHandler handler = events::add;
		IHealthEventDispatcher.addEventHandler(handler);
		try {
			// Each "1,Alice,1\n" is 10 bytes, so 200 of them make 2000 bytes, more than the 1 KB
			// buffer holds, and the file is split into two tasks. Reports are not enabled, so the
			// returned map is not used.
			fetch(datastore(), CsvSourceConfiguration.<Path>builder().parserThreads(1).bufferSize(1).build(),
					f -> f.createTopic(TABLE, columns("id", "name", "price"), dir.toString()));
		} finally {
			IHealthEventDispatcher.removeEventHandler(handler);
		}

		// The failure does not stop the done event; it arrives with exactly one exception in its
		// parsing info.
		final CsvFileParsingDone done = (CsvFileParsingDone) events.stream()
				.filter(CsvFileParsingDone.class::isInstance).findFirst().orElseThrow();
		assertEquals(1, done.getParsingInfo().getExceptions().size());
	}

	@Test
	void keepsAtMostTheConfiguredNumberOfAnomaliesButCountsThemAll() throws Exception {
		// None of the ids a, b, c and d is an int, so each of the four lines is refused.
		write("bad.csv", "a,x,1\nb,x,1\nc,x,1\nd,x,1\n");

		final ICsvFileParsingReport report = fileReport(fetch(datastore(),
				CsvSourceConfiguration.<Path>builder().parsingReportEnabled(true).maxParsingAnomalies(2).build(),
				f -> f.createTopic(TABLE, columns("id", "name", "price"), dir.toString())).get(TABLE));

		// Only two anomalies are kept, while all four erroneous lines are still counted.
		assertEquals(2, report.getAnomalyCount());
		assertEquals(4, report.getErroneousLinesCount());
	}

	@Test
	void theReportIsOffUnlessSwitchedOnByTheConfigurationOrTheProperty() throws Exception {
		write("ok.csv", "1,Alice,1\n");
		final Datastore datastore = datastore();

		// Neither the builder nor the property turns reports on here, so the map is empty, yet the
		// row is still loaded.
		final Map<String, ICsvTopicParsingReport> off = fetch(datastore, CsvSourceConfiguration.<Path>builder().build(),
				f -> f.createTopic(TABLE, columns("id", "name", "price"), dir.toString()));
		// The property is set only while the configuration is built and cleared in finally. Since
		// byProperty still reports true after clearing, the value is captured by the time build()
		// returns.
		System.setProperty(IxdaRoProperty.PARSING_REPORT_ENABLED, "true");
		final CsvSourceConfiguration<Path> byProperty;
		try {
			byProperty = CsvSourceConfiguration.<Path>builder().build();
		} finally {
			System.clearProperty(IxdaRoProperty.PARSING_REPORT_ENABLED);
		}

		assertTrue(off.isEmpty());
		assertEquals(List.of(1), ids(datastore));
		assertTrue(byProperty.isParsingReportEnabled());
	}

	@Test
	void theLineAndFilePoliciesLimitWhatIsRead() throws Exception {
		write("a.csv", "1,a,1\n2,b,1\n3,c,1\n4,d,1\n5,e,1\n");
		final Datastore everyOtherLine = datastore();
		final Datastore oneFile = datastore();

		// The cast is needed for setParserPolicy. It relies on columns building a
		// CsvParserConfiguration.
		final CsvParserConfiguration lines = (CsvParserConfiguration) columns("id", "name", "price");
		lines.setParserPolicy(ICsvParserConfigPolicy.linePolicy(2, 2));
		load(everyOtherLine, f -> f.createTopic(TABLE, lines, dir.toString()));
		// b.csv is written only after the first load, so that load sees a.csv alone and only the
		// second load sees two files.
		write("b.csv", "6,f,1\n");
		final CsvParserConfiguration files = (CsvParserConfiguration) columns("id", "name", "price");
		// With two files in the directory, filePolicy(1) lets rows from only one of them in. Which
		// one is not checked, only that FILENAME has a single distinct value.
		files.setParserPolicy(ICsvParserConfigPolicy.filePolicy(1));
		load(oneFile, f -> f.createTopic(TABLE, files, dir.toString()));

		// two lines, one line out of two
		assertEquals(List.of(1, 3), ids(everyOtherLine));
		assertEquals(1, rows(oneFile).stream().map(row -> row.get(3)).distinct().count());
	}

	@Test
	void healthEventsReachTheHandlersAndTheLoggingHandlerLogsThem() throws Exception {
		write("bad.csv", "1,Alice,1\nx,Bob,1\n");
		final List<IHealthEvent> events = new CopyOnWriteArrayList<>();
		final ICsvSourceHealthEventHandler collector = events::add;
		final LoggingCsvHealthEventHandler logging = new LoggingCsvHealthEventHandler();
		final List<String> logged = new CopyOnWriteArrayList<>();
		// A java.util.logging handler that keeps each record's raw message, so that the assertions
		// can search the logged text.
		final Handler logHandler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			@Override
			public void flush() {}

			@Override
			public void close() {}
		};
		// The logging handler writes through this logger; attaching the capture handler lets the
		// test see its output.
		ILoggingHealthEventHandler.LOGGER.addHandler(logHandler);
		IHealthEventDispatcher.addEventHandler(collector);
		IHealthEventDispatcher.addEventHandler(logging);
		try {
			// All three registrations are undone in finally, because the logger and the dispatcher
			// outlive the test.
			load(datastore(), f -> f.createTopic(TABLE, columns("id", "name", "price"), dir.toString()));
		} finally {
			IHealthEventDispatcher.removeEventHandler(collector);
			IHealthEventDispatcher.removeEventHandler(logging);
			ILoggingHealthEventHandler.LOGGER.removeHandler(logHandler);
		}

		final CsvLineParsingFailure failure = (CsvLineParsingFailure) events.stream()
				.filter(CsvLineParsingFailure.class::isInstance).findFirst().orElseThrow();
		// The file line number is counted from zero, like the anomaly lines.
		assertEquals(1, failure.getFileLineNumber());
		assertTrue(events.stream().anyMatch(CsvFileParsingDone.class::isInstance));
		// The logged message carries the event's description and its fields in key=value form.
		assertTrue(logged.stream().anyMatch(m -> m.contains("CSV line parsing failed") && m.contains("file_line_number=1")));
		assertTrue(logged.stream().anyMatch(m -> m.contains("CSV file parsing done")));
	}
}
