/*
 * Tests that keep a table in step with a directory while the source listens to it. put stages each
 * file in a second temporary directory with a chosen modification time and then moves it in
 * atomically, so the file never appears half written; await polls until an expected state appears
 * or ten seconds pass. The tests cover a topic listened through Listen, a subdirectory created and
 * removed during listening, a polling topic stopped through its listener key, and the
 * FileSystemCsvMonitoring calls that pause, simulate, resume and fully reload a topic. Two of them
 * also check that files added after stopping never reach the table.
 */
package com.ixdaro.source.csv;

import static com.ixdaro.source.csv.CsvLoadTest.TABLE;
import static com.ixdaro.source.csv.CsvLoadTest.columns;
import static com.ixdaro.source.csv.CsvLoadTest.datastore;
import static com.ixdaro.source.csv.CsvLoadTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.ixdaro.database.datastore.internal.Datastore;
import com.ixdaro.source.common.api.IListenerKey;
import com.ixdaro.source.common.api.impl.AutoCommitTuplePublisher;
import com.ixdaro.source.common.api.impl.Listen;
import com.ixdaro.source.common.api.impl.TuplePublisher;
import com.ixdaro.source.csv.api.CsvMessageChannelFactory;
import com.ixdaro.source.csv.api.FileSystemCsvMonitoring;
import com.ixdaro.source.csv.api.FileSystemCsvTopicFactory;
import com.ixdaro.source.csv.api.ICsvSource;
import com.ixdaro.source.csv.api.translator.FileNameCalculator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A source listening to a directory keeps a table in step with it. */
class CsvWatchTest {

	@TempDir
	Path dir;

	/**
	 * A second temporary directory where files are written before being moved into dir.
	 */
	@TempDir
	Path staging;

	/** Writes the file elsewhere, then moves it into the directory, so that it appears whole. */
	void put(String name, String content, long lastModified) throws Exception {
		final Path staged = Files.writeString(staging.resolve(name), content);
		// Each later put gets a later time, so when a.csv is rewritten it differs from the first
		// version in its time as well as its content.
		Files.setLastModifiedTime(staged, FileTime.fromMillis(lastModified));
		// REPLACE_EXISTING lets a.csv be swapped for a new version. ATOMIC_MOVE throws rather than
		// fall back to a copy, so the file never shows up partly written.
		Files.move(staged, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// 10_000_000_000 ns is 10 s. nanoTime is used because it is not affected by changes to the
		// wall clock.
		final long end = System.nanoTime() + 10_000_000_000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				fail("Condition not met in 10 s");
			}
			// Checks the condition every 20 ms.
			Thread.sleep(20);
		}
	}

	static List<Object> ids(Datastore datastore) {
		return rows(datastore).stream().map(row -> row.get(0)).toList();
	}

	/**
	 * The same wiring as CsvLoadTest.fetch, with FILENAME filled from the file name, but no
	 * transaction is started here.
	 */
	static CsvMessageChannelFactory<Path> channelFactory(ICsvSource<Path> source, Datastore datastore) {
		final CsvMessageChannelFactory<Path> channelFactory = new CsvMessageChannelFactory<>(source, datastore);
		channelFactory.setCalculatedColumns(TABLE, TABLE, List.of(new FileNameCalculator()));
		return channelFactory;
	}

	@Test
	void listeningLoadsAddedAndChangedFilesUntilTheSourceIsClosed() throws Exception {
		put("a.csv", "1,Alice,1\n", 1_000_000);
		final Datastore datastore = datastore();
		final FileSystemCsvTopicFactory topicFactory = new FileSystemCsvTopicFactory(false);
		final ICsvSource<Path> source = ICsvSource.<Path>builder().build();
		source.addTopic(topicFactory.createTopic(TABLE, columns("id", "name", "price"), dir.toString()));
		final FileSystemCsvMonitoring monitoring = new FileSystemCsvMonitoring(source);

		// No await is used here, because a.csv is already in the table when listen returns.
		new Listen<>(channelFactory(source, datastore)).listen(source);
		assertEquals(List.of(1), ids(datastore));

		put("b.csv", "2,Bob,2\n", 2_000_000);
		// Files added while listening arrive later, so the test waits for them.
		await(() -> ids(datastore).equals(List.of(1, 2)));

		put("a.csv", "1,Alice,10\n", 3_000_000);
		// The first row is id 1, since rows sorts by id. Its price changes from 1.0 to 10.0 once
		// the changed file is loaded again.
		await(() -> rows(datastore).get(0).get(2).equals(10.0));

		Files.delete(dir.resolve("b.csv"));
		// Waits until the monitoring has no more changes pending, which shows that the deletion
		// has been taken into account.
		await(() -> monitoring.simulateDifferentialReload(TABLE).equals("No changes for differential state"));
		assertFalse(monitoring.getCommittedState(TABLE).contains("b.csv"));
		// the rows of a deleted file stay
		assertEquals(List.of(1, 2), ids(datastore));

		// The source and then its topic factory are closed. The 500 ms sleep gives a late load of
		// c.csv time to show up, and the assertion expects none.
		source.close();
		topicFactory.close();
		put("c.csv", "3,Carol,3\n", 4_000_000);
		Thread.sleep(500);
		assertEquals(List.of(1, 2), ids(datastore));
	}

	@Test
	void aSubdirectoryCreatedLaterIsWatchedAndOneDeletedStopsNoWatching() throws Exception {
		final Datastore datastore = datastore();
		final FileSystemCsvTopicFactory topicFactory = new FileSystemCsvTopicFactory(false);
		final ICsvSource<Path> source = ICsvSource.<Path>builder().build();
		// ** spans directories, so sub/b.csv matches.
		source.addTopic(topicFactory.createDirectoryTopic(TABLE, columns("id", "name", "price"), dir.toString(), "glob:**.csv"));
		new Listen<>(channelFactory(source, datastore)).listen(source);

		// staging/sub must exist because put writes into it without creating parent directories.
		Files.createDirectories(staging.resolve("sub"));
		Files.createDirectory(dir.resolve("sub"));
		// Gives the listener time to notice the new subdirectory before a file is moved into it.
		Thread.sleep(300);
		put("sub/b.csv", "2,Bob,2\n", 1_000_000);
		await(() -> ids(datastore).equals(List.of(2)));

		Files.delete(dir.resolve("sub/b.csv"));
		// Deleting the subdirectory must not stop the listening: a.csv is still loaded, and id 2
		// stays in the table.
		Files.delete(dir.resolve("sub"));
		Thread.sleep(300);
		put("a.csv", "1,Alice,1\n", 2_000_000);
		await(() -> ids(datastore).equals(List.of(1, 2)));
		source.close();
		topicFactory.close();
	}

	@Test
	void aPollingTopicLoadsNewFilesUntilItsListenerKeyIsCancelled() throws Exception {
		final Datastore datastore = datastore();
		final ICsvSource<Path> source = ICsvSource.<Path>builder().build();
		// A polling topic, with an interval of 50, that matches *.csv and uses no watcher service.
		source.addTopic(FileSystemCsvTopicFactory.withoutWatcherService()
				.createPollingDirectoryTopic(TABLE, columns("id", "name", "price"), dir.toString(), "*.csv", 50));
		// The returned key stops this one listening. The publisher chain writes to TABLE without a
		// transaction started by the test.
		final IListenerKey key = source.listen(channelFactory(source, datastore).createChannel(TABLE, TABLE)
				.withPublisher(new AutoCommitTuplePublisher<>(new TuplePublisher<>(datastore, TABLE))));

		put("a.csv", "1,Alice,1\n", 1_000_000);
		// a.txt does not match *.csv, so only id 1 is expected.
		put("a.txt", "2,Bob,2\n", 1_000_000);
		await(() -> ids(datastore).equals(List.of(1)));
		// After the key is cancelled, b.csv stays out of the table even after 500 ms.
		key.cancel();
		put("b.csv", "3,Carol,3\n", 2_000_000);
		Thread.sleep(500);

		assertEquals(List.of(1), ids(datastore));
		source.close();
	}

	@Test
	void monitoringPausesSimulatesAndReloads() throws Exception {
		put("a.csv", "1,Alice,1\n", 1_000_000);
		final Datastore datastore = datastore();
		final FileSystemCsvTopicFactory topicFactory = new FileSystemCsvTopicFactory(false);
		final ICsvSource<Path> source = ICsvSource.<Path>builder().build();
		source.addTopic(topicFactory.createTopic(TABLE, columns("id", "name", "price"), dir.toString()));
		final FileSystemCsvMonitoring monitoring = new FileSystemCsvMonitoring(source);
		new Listen<>(channelFactory(source, datastore)).listen(source);

		// While the topic is paused, b.csv is not loaded. The simulation still lists its full
		// path, and getTopics marks the topic as paused.
		monitoring.pauseListen(TABLE);
		put("b.csv", "2,Bob,2\n", 2_000_000);
		Thread.sleep(300);
		final String simulated = monitoring.simulateDifferentialReload(TABLE);
		assertEquals(List.of(TABLE + " (paused)"), monitoring.getTopics());
		assertEquals(List.of(1), ids(datastore));
		assertTrue(simulated.contains(dir.resolve("b.csv").toString()), simulated);

		// Resuming loads the pending file before it returns, so no await is needed.
		monitoring.resumeListen(TABLE);
		assertEquals(List.of(1, 2), ids(datastore));
		assertEquals("No changes for differential state", monitoring.simulateDifferentialReload(TABLE));

		// The head's epoch must grow after fullReloadTopic, which shows that a new commit was
		// made.
		final long epoch = datastore.getHead(null).getEpochId();
		monitoring.fullReloadTopic(TABLE);
		assertTrue(datastore.getHead(null).getEpochId() > epoch, "the full reload loads every file again");
		assertFalse(monitoring.getCommittedState(TABLE).isEmpty());
		source.close();
		topicFactory.close();
	}
}
