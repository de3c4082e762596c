/*
 * Tests that load CSV files from a temporary directory into one keyed table and check the stored
 * rows. Each test writes its input files and builds a fresh datastore with datastore(). It then
 * calls load or fetch, which registers a single topic on a new CSV source, wires a channel that
 * adds the source file name as a calculated column, and runs the fetch inside one datastore
 * transaction. Assertions read the committed head through rows, sorted by id. The other test
 * classes of the package import these static helpers, so their signatures and the four-field table
 * layout are shared.
 */
package com.ixdaro.source.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.ixdaro.database.datastore.api.description.FieldDescription;
import com.ixdaro.database.datastore.api.description.TableDescription;
import com.ixdaro.database.datastore.internal.Datastore;
import com.ixdaro.source.csv.api.CsvMessageChannelFactory;
import com.ixdaro.source.csv.api.CsvParserConfiguration;
import com.ixdaro.source.csv.api.CsvSourceConfiguration;
import com.ixdaro.source.csv.api.FileSystemCsvTopicFactory;
import com.ixdaro.source.csv.api.ICsvParserConfiguration;
import com.ixdaro.source.csv.api.ICsvSource;
import com.ixdaro.source.csv.api.ICsvTopic;
import com.ixdaro.source.csv.api.report.ICsvFileParsingReport;
import com.ixdaro.source.csv.api.report.ICsvTopicParsingReport;
import com.ixdaro.source.csv.api.translator.FileNameCalculator;
import com.ixdaro.source.csv.internal.reporting.anomaly.CsvParseValueError;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loading local CSV files into a table of the datastore through the CSV source. */
public class CsvLoadTest {

	/**
	 * Used as the topic name, the table name and the channel name at once, and as the key under
	 * which fetch returns the topic's report.
	 */
	public static final String TABLE = "trades";

	/**
	 * JUnit gives each test its own empty directory, so topics that point at the whole directory
	 * see only that test's files.
	 */
	@TempDir
	Path dir;

	/** A table of trades: id (key), name, price and the name of the file that the row comes from. */
	public static Datastore datastore() {
		// The order of the fields matters: rows casts the first value to Integer, and the
		// assertions compare whole rows by position. FILENAME is never a CSV column; the
		// FileNameCalculator set up in fetch fills it.
		return new Datastore(new TableDescription(TABLE, List.of(
				new FieldDescription("id", "int"),
				new FieldDescription("name", "string"),
				new FieldDescription("price", "double"),
				new FieldDescription("FILENAME", "string")), List.of("id")));
	}

	/** Fetches the topic made by the factory into the table in one transaction; returns the topic's report. */
	static ICsvTopicParsingReport load(Datastore datastore, Function<FileSystemCsvTopicFactory, ICsvTopic<Path>> topic)
			throws Exception {
		// Reports are switched on here because without them fetch returns an empty map, as
		// CsvParsingReportTest shows, and get(TABLE) would give null.
		return fetch(datastore, CsvSourceConfiguration.<Path>builder().parsingReportEnabled(true).build(), topic).get(TABLE);
	}

	/** Fetches the topic made by the factory into the table in one transaction; returns the reports. */
	static Map<String, ICsvTopicParsingReport> fetch(
			Datastore datastore,
			CsvSourceConfiguration<Path> configuration,
			Function<FileSystemCsvTopicFactory, ICsvTopic<Path>> topic) throws Exception {
		// Both resources close when the fetch ends, so nothing keeps reading the directory
		// afterwards; the topic factory is built without a watcher service.
		try (ICsvSource<Path> source = ICsvSource.<Path>builder().configuration(configuration).build();
				FileSystemCsvTopicFactory topicFactory = FileSystemCsvTopicFactory.withoutWatcherService()) {
			source.addTopic(topic.apply(topicFactory));
			final CsvMessageChannelFactory<Path> channelFactory = new CsvMessageChannelFactory<>(source, datastore);
			// Fills FILENAME with the bare file name; for an archive it is the entry's name, so
			// c.zip yields c1.csv and c2.csv.
			channelFactory.setCalculatedColumns(TABLE, TABLE, List.of(new FileNameCalculator()));
			// The transaction must be open before fetch writes the rows and committed after it, or
			// getHead would not show them to the assertions.
			datastore.startTransaction(TABLE);
			final Map<String, ICsvTopicParsingReport> reports = source.fetch(List.of(channelFactory.createChannel(TABLE, TABLE)));
			datastore.commitTransaction();
			return reports;
		}
	}

	/**
	 * The names are matched to the file's columns in order: for "1,Alice,12.5", id gets 1, name
	 * gets Alice and price gets 12.5.
	 */
	public static ICsvParserConfiguration columns(String... names) {
		return CsvParserConfiguration.builder().withColumnNames(List.of(names)).build();
	}

	/** The rows sorted by id, as lists. */
	public static List<List<Object>> rows(Datastore datastore) {
		// getHead(null) gives the committed head. Rows are sorted because the test does not rely
		// on the order of loading. A row with a null id would make this comparator throw, which is
		// why the carriage-return test compares a set instead.
		return datastore.getHead(null).getRows(TABLE).stream()
				.sorted(Comparator.comparing(row -> (Integer) row[0]))
				.map(Arrays::asList)
				.toList();
	}

	/**
	 * Creates or overwrites the file and returns its path.
	 */
	Path write(String name, String content) throws IOException {
		return Files.writeString(dir.resolve(name), content);
	}

	@Test
	void loadsPlainAndCompressedFilesOfADirectory() throws Exception {
		// The price "7" is expected back as 7.0, since the price field is declared as a double.
		write("a.csv", "1,Alice,12.5\n2,Bob,7\n");
		// The stream is closed before loading so that the gzip trailer is written.
		try (OutputStream gz = new GZIPOutputStream(Files.newOutputStream(dir.resolve("b.csv.gz")))) {
			gz.write("3,Carol,1.25\n".getBytes(StandardCharsets.UTF_8));
		}
		// A zip with two entries: each entry loads as a file of its own.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("c.zip")))) {
			zip.putNextEntry(new ZipEntry("c1.csv"));
			zip.write("4,Dan,3\n".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("c2.csv"));
			zip.write("5,Eve,9.5\n".getBytes(StandardCharsets.UTF_8));
		}
		// A tar wrapped in gzip. The entry's size must be set before putArchiveEntry, because the
		// tar header carries it and the stream checks the bytes written against it.
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(Files.newOutputStream(dir.resolve("d.tar.gz"))))) {
			final byte[] data = "6,Frank,4\n".getBytes(StandardCharsets.UTF_8);
			final TarArchiveEntry entry = new TarArchiveEntry("d1.csv");
			entry.setSize(data.length);
			tar.putArchiveEntry(entry);
			tar.write(data);
			tar.closeArchiveEntry();
		}
		final Datastore datastore = datastore();

		// One topic on the directory picks up all four files, whether plain, gzip, zip or tar.gz.
		load(datastore, f -> f.createTopic(TABLE, columns("id", "name", "price"), dir.toString()));

		assertEquals(List.of(
				List.of(1, "Alice", 12.5, "a.csv"),
				List.of(2, "Bob", 7.0, "a.csv"),
				List.of(3, "Carol", 1.25, "b.csv.gz"),
				List.of(4, "Dan", 3.0, "c1.csv"),
				List.of(5, "Eve", 9.5, "c2.csv"),
				List.of(6, "Frank", 4.0, "d1.csv")), rows(datastore));
	}

	@Test
	void mapsColumnsByNameOrIndexAndSkipsHeaderLines() throws Exception {
		// The header row is skipped, and the names are given in the file's own column order (name,
		// price, id), so the values still reach the right fields.
		write("named.csv", "name,price,id\nAlice,12.5,1\n");
		write("indexed.csv", "ignored\nignored too\n2,x,Bob\n");
		final Datastore datastore = datastore();

		load(datastore, f -> f.createTopic(TABLE, CsvParserConfiguration.builder()
				.withColumnNames(List.of("name", "price", "id")).numberSkippedLines(1).build(), dir.resolve("named.csv").toString()));
		// The map picks columns by index: 0 goes to id, 2 goes to name, and column 1 ("x") is
		// dropped. The expected rows show that the two leading "ignored" lines are skipped.
		load(datastore, f -> f.createTopic(TABLE, new CsvParserConfiguration(
				StandardCharsets.UTF_8, ',', 3, true, false, 2, Map.of(0, "id", 2, "name")), dir.resolve("indexed.csv").toString()));

		// indexed.csv has no price column: the field stays empty
		assertEquals(List.of(
				List.of(1, "Alice", 12.5, "named.csv"),
				Arrays.asList(2, "Bob", null, "indexed.csv")), rows(datastore));
	}

	@Test
	void readsSeparatorAndQuotes() throws Exception {
		// With ';' as separator, the quoted field keeps its own ';', and each doubled quote
		// becomes one, giving Smith; "Jr".
		write("quoted.csv", "1;\"Smith; \"\"Jr\"\"\";2.5\n");
		final Datastore datastore = datastore();

		load(datastore, f -> f.createTopic(TABLE, CsvParserConfiguration.builder()
				.withColumnNames(List.of("id", "name", "price")).separator(';').build(), dir.resolve("quoted.csv").toString()));

		assertEquals(List.of(List.of(1, "Smith; \"Jr\"", 2.5, "quoted.csv")), rows(datastore));
	}

	@Test
	void readsLinesEndedByCarriageReturns() throws Exception {
		// a carriage return inside quotes belongs to the field; two in a row end an empty line
		write("cr.csv", "1,\"Al\rice\",1\r\r2,Bob,2\r");
		final Datastore datastore = datastore();

		load(datastore, f -> f.createTopic(TABLE, columns("id", "name", "price"), dir.resolve("cr.csv").toString()));

		// A set is compared because the empty line's row has a null id, which rows could not sort.
		assertEquals(Set.of(
				List.of(1, "Al\rice", 1.0, "cr.csv"),
				Arrays.asList(null, null, null, "cr.csv"),
				List.of(2, "Bob", 2.0, "cr.csv")),
				new HashSet<>(datastore.getHead(null).getRows(TABLE).stream().map(Arrays::asList).toList()));
	}

	@Test
	void keepsLoadingPastAValueThatItsFieldsParserRefuses() throws Exception {
		// "cheap" cannot be read as a double, so only the second line is refused.
		write("bad.csv", "1,Alice,12.5\n2,Bob,cheap\n3,Carol,1\n");
		final Datastore datastore = datastore();

		final ICsvTopicParsingReport report =
				load(datastore, f -> f.createTopic(TABLE, columns("id", "name", "price"), dir.resolve("bad.csv").toString()));

		// Loading goes on after the refused line: ids 1 and 3 are stored and id 2 is missing.
		assertEquals(List.of(1, 3), rows(datastore).stream().map(row -> row.get(0)).toList());
		// The topic has one file, so the first file report is the only one.
		final ICsvFileParsingReport file = report.getReportByFile().values().iterator().next();
		assertEquals(1, file.getErroneousLinesCount());
		assertEquals(1, file.getAnomalies().get(0).getLine());
		assertInstanceOf(CsvParseValueError.class, file.getAnomalies().get(0));
	}

	@Test
	void directoryTopicLoadsTheFilesMatchingItsGlobAndAListOfFilesLoadsEach() throws Exception {
		// out.txt is there to test the glob; its row has id 2.
		write("in1.csv", "1,Alice,1\n");
		write("out.txt", "2,Bob,2\n");
		write("in2.csv", "3,Carol,3\n");
		final Datastore globbed = datastore();
		final Datastore listed = datastore();

		// glob:*.csv keeps in1.csv and in2.csv and leaves out out.txt, giving ids 1 and 3.
		load(globbed, f -> f.createDirectoryTopic(TABLE, columns("id", "name", "price"), dir.toString(), "glob:*.csv"));
		// Files listed by name are each loaded, whatever their extension, so out.txt gives id 2.
		load(listed, f -> f.createTopic(TABLE, columns("id", "name", "price"),
				dir.resolve("in1.csv").toString(), dir.resolve("out.txt").toString()));

		assertEquals(List.of(1, 3), rows(globbed).stream().map(row -> row.get(0)).toList());
		assertEquals(List.of(1, 2), rows(listed).stream().map(row -> row.get(0)).toList());
	}

}
