/*
 * Exercises the store channel factories against the test datastore and helpers of CsvLoadTest. The
 * tests cover CSV fetches committed on branches or rolled back on failure, a removal publisher,
 * POJO and map channels with a constant FILENAME column, accumulating composite channels over two
 * stores, and a publisher that pads its tuples after a field is added. CSV sources read a.csv from
 * a fresh temporary directory for each test. The assertions show the rows of the table as id,
 * name, price and FILENAME.
 */
package com.ixdaro.source.common;

import static com.ixdaro.source.csv.CsvLoadTest.TABLE;
import static com.ixdaro.source.csv.CsvLoadTest.columns;
import static com.ixdaro.source.csv.CsvLoadTest.datastore;
import static com.ixdaro.source.csv.CsvLoadTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.datastore.api.description.FieldDescription;
import com.ixdaro.database.datastore.api.description.TableDescription;
import com.ixdaro.database.datastore.internal.Datastore;
import com.ixdaro.source.common.api.IMessage;
import com.ixdaro.source.common.api.IMessageChunk;
import com.ixdaro.source.common.api.IStoreMessageChannel;
import com.ixdaro.source.common.api.ITuplePublisher;
import com.ixdaro.source.common.api.impl.AutoCommitTuplePublisher;
import com.ixdaro.source.common.api.impl.AutoHandleDatastoreSchemaAlterationsTuplePublisher;
import com.ixdaro.source.common.api.impl.CompositeStoreMessageChannel;
import com.ixdaro.source.common.api.impl.ConstantCalculator;
import com.ixdaro.source.common.api.impl.Fetch;
import com.ixdaro.source.common.api.impl.MapTuplizer;
import com.ixdaro.source.common.api.impl.PojoMessageChannelFactory;
import com.ixdaro.source.common.api.impl.TuplePublisher;
import com.ixdaro.source.csv.api.CsvMessageChannelFactory;
import com.ixdaro.source.csv.api.CsvSourceConfiguration;
import com.ixdaro.source.csv.api.CsvSourceFactory;
import com.ixdaro.source.csv.api.FileSystemCsvTopicFactory;
import com.ixdaro.source.csv.api.ICsvSource;
import com.ixdaro.source.csv.api.IFileInfo;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Fetching in transactions, the tuple publishers, and the channels of POJOs and maps. */
@Timeout(30)
class StoreChannelsTest {

	/**
	 * JUnit gives each test a fresh directory, so files written by one test are not seen by
	 * another.
	 */
	@TempDir
	Path dir;

	/** A trade as a plain Java object. */
	public record Trade(int id, String name, double price) {
		/**
		 * Bean-style getters are declared alongside the record's own accessors id(), name() and
		 * price().
		 */
		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public double getPrice() {
			return price;
		}
	}

	static List<Object> ids(Datastore datastore, String branch) {
		// Sorts the first column of the table rows on the branch head, so the assertions do not
		// depend on row order.
		return datastore.getHead(branch).getRows(TABLE).stream().map(row -> row[0]).sorted().toList();
	}

	ICsvSource<Path> csvSource(String... lines) throws Exception {
		// Rewrites a.csv on every call, so a second call in the same test replaces the lines of
		// the first.
		Files.writeString(dir.resolve("a.csv"), String.join("\n", lines) + "\n");
		// Files are compared by path, which orders a.csv before b.tar.gz.
		final ICsvSource<Path> source = ICsvSource.<Path>builder()
				.configuration(CsvSourceConfiguration.<Path>builder().synchronousMode(true)
						.fileComparator(Path::compareTo).build())
				.build();
		source.addTopic(FileSystemCsvTopicFactory.withoutWatcherService()
				.createTopic(TABLE, columns("id", "name", "price"), dir.toString()));
		return source;
	}

	@Test
	void fetchLoadsASourceInOneTransactionOnABranch() throws Exception {
		final Datastore datastore = datastore();
		final ICsvSource<Path> source = csvSource("1,Alice,1", "2,Bob,2");

		new Fetch<>(new CsvMessageChannelFactory<>(source, datastore)).fetch(source);
		// Each fetch rewrites a.csv first. The head gets rows 1 and 2, b1 gets row 3, and b2 gets
		// row 4 with b1 named as its parent. The assertions expect b1 to hold the head's rows plus
		// its own, and b2 to hold b1's rows plus its own.
		new Fetch<>(new CsvMessageChannelFactory<>(source, datastore)).fetch(csvSource("3,Carol,3"), "b1", null);
		new Fetch<>(new CsvMessageChannelFactory<>(source, datastore)).fetch(csvSource("4,Dan,4"), "b2", "b1");

		assertEquals(List.of(1, 2), ids(datastore, null));
		assertEquals(List.of(1, 2, 3), ids(datastore, "b1"));
		assertEquals(List.of(1, 2, 3, 4), ids(datastore, "b2"));
	}

	@Test
	void aFailedFetchRollsBackWhatItLoaded() throws Exception {
		final Datastore datastore = datastore();
		final ICsvSource<Path> source = csvSource("1,Alice,1");
		// The name marks this file as a gzipped tar but its content is not, so the fetch fails.
		// The assertion below expects row 1 from a.csv to be gone as well.
		Files.writeString(dir.resolve("b.tar.gz"), "not a gzip file");

		assertThrows(IxdaRoRuntimeException.class, () -> new Fetch<>(new CsvMessageChannelFactory<>(source, datastore)).fetch(source));

		assertEquals(List.of(), ids(datastore, null));
		// the transaction was rolled back: a new one starts at once
		datastore.startTransaction(TABLE);
		datastore.rollbackTransaction();
	}

	@Test
	void aRemovalPublisherRemovesTheRowsOfTheSameKey() throws Exception {
		final Datastore datastore = datastore();
		final ICsvSource<Path> source = csvSource("1,Alice,1", "2,Bob,2", "3,Carol,3");
		final CsvMessageChannelFactory<Path> channelFactory = new CsvMessageChannelFactory<>(source, datastore);
		new Fetch<>(channelFactory).fetch(source);

		// A TuplePublisher built with true, used for TABLE as the removal publisher of the second
		// fetch.
		final Map<String, ITuplePublisher<IFileInfo<Path>>> removal = Map.of(TABLE, new TuplePublisher<>(datastore, TABLE, true));
		new Fetch<>(channelFactory, List.of(TABLE), removal).fetch(csvSource("2,whatever,0"));

		assertEquals(List.of(1, 3), ids(datastore, null));
	}

	@Test
	void pojosReachTheStoreAndAnAutoCommitPublisherCommitsOrRollsBackOnItsOwn() throws Exception {
		final Datastore datastore = datastore();
		final PojoMessageChannelFactory channelFactory = new PojoMessageChannelFactory(datastore);
		// Registered before the channels are created, because createChannel reads the calculated
		// columns at that point. FILENAME gets the constant, while id, name and price come from
		// the trade.
		channelFactory.setCalculatedColumns(TABLE, TABLE, List.of(new ConstantCalculator<>("FILENAME", "pojos")));
		final IStoreMessageChannel<String, Object> channel = channelFactory.createChannel(TABLE, TABLE)
				.withPublisher(new AutoCommitTuplePublisher<>(new TuplePublisher<>(datastore, TABLE)));
		final IStoreMessageChannel<String, Object> failing = channelFactory.createChannel(TABLE, TABLE)
				.withPublisher(new AutoCommitTuplePublisher<>(new TuplePublisher<>(datastore, "missing")));

		channel.sendMessage("trades", List.of(new Trade(1, "Alice", 1.5), new Trade(2, "Bob", 2)));
		assertThrows(IxdaRoRuntimeException.class, () -> failing.sendMessage("trades", List.of(new Trade(3, "Carol", 3))));

		// Trade(2, "Bob", 2) is stored with price 2.0, because the record widens the int to its
		// double price.
		assertEquals(List.of(List.of(1, "Alice", 1.5, "pojos"), List.of(2, "Bob", 2.0, "pojos")), rows(datastore));
		// the failed publication's transaction was rolled back: a new one starts at once
		datastore.startTransaction(TABLE);
		datastore.rollbackTransaction();
	}

	@Test
	void aPojoWithoutAPropertyOfTheStoreIsRefused() {
		final Datastore datastore = datastore();
		// No calculated columns are set here, so FILENAME gets the factory's own calculator, like
		// id, name and price.
		final IStoreMessageChannel<String, Object> channel = new PojoMessageChannelFactory(datastore).createChannel(TABLE, TABLE);

		// Trade has no FILENAME property
		final IxdaRoRuntimeException e = assertThrows(IxdaRoRuntimeException.class,
				() -> channel.sendMessage("trades", List.of(new Trade(1, "Alice", 1))));
		// The exception message is passed as the failure text, so it shows up if the prefix
		// differs.
		assertTrue(e.getMessage().startsWith("Could not tuplize"), e.getMessage());
	}

	@Test
	void mapsAreTuplizedByPropertyName() {
		// Values come out in the order of the names given here.
		final MapTuplizer<Object> tuplizer = new MapTuplizer<>(List.of("id", "name", "price", "FILENAME"));

		assertEquals(List.of(1, "Alice", 1.5, "map"),
				Arrays.asList(tuplizer.translate(Map.of("id", 1, "name", "Alice", "price", 1.5, "FILENAME", "map"))));
		// A map missing listed keys throws.
		assertThrows(IxdaRoRuntimeException.class, () -> tuplizer.translate(Map.of("id", 1)));
		// Duplicate names are rejected when the tuplizer is built.
		assertThrows(IxdaRoRuntimeException.class, () -> new MapTuplizer<>(List.of("id", "id")));
	}

	@Test
	void aCompositeChannelSendsToEachStoreAndAccumulatesUntilSent() throws Exception {
		// The second table, names, has the single field name, so its channel's tuples hold only
		// the trade's name.
		final Datastore datastore = new Datastore(
				datastore().getCurrentSchema().getTable(TABLE),
				new TableDescription("names", List.of(new FieldDescription("name", "string")), List.of()));
		final PojoMessageChannelFactory channelFactory = new PojoMessageChannelFactory(datastore);
		// Registered for topic TABLE and store TABLE only, so the channel into names gets no
		// constant calculator.
		channelFactory.setCalculatedColumns(TABLE, TABLE, List.of(new ConstantCalculator<>("FILENAME", "pojos")));
		final CompositeStoreMessageChannel<String, Object> composite = new CompositeStoreMessageChannel<>(
				List.of(channelFactory.createChannel(TABLE, TABLE), channelFactory.createChannel(TABLE, "names")));
		// Set before newMessage, because each message takes the accumulating flag when it is
		// created.
		composite.accumulate();
		datastore.startTransaction(TABLE, "names");

		final IMessage<String, Object> message = composite.newMessage("trades");
		final IMessageChunk<Object> chunk = message.newChunk();
		chunk.append(new Trade(1, "Alice", 1));
		// An accumulating message only keeps the tuples when a chunk is appended, so nothing is
		// published yet and beforeSend is 0.
		message.append(chunk);
		final int beforeSend = datastore.getHead(null).getRows(TABLE).size();
		// Sending publishes the collected tuples into both stores inside the transaction started
		// on both, which is then committed.
		composite.send(message);
		datastore.commitTransaction();

		assertEquals(0, beforeSend);
		assertEquals(List.of(List.of(1, "Alice", 1.0, "pojos")), rows(datastore));
		assertEquals(List.of("Alice"), datastore.getHead(null).getRows("names").stream().map(row -> row[0]).toList());
	}

	@Test
	void aTopicFetchedIntoTwoStoresGoesThroughOneCompositeChannel() throws Exception {
		Files.writeString(dir.resolve("a.csv"), "1,Alice,1\n");
		final Datastore datastore = new Datastore(
				datastore().getCurrentSchema().getTable(TABLE),
				new TableDescription("names", List.of(new FieldDescription("name", "string")), List.of()));
		final ICsvSource<Path> source = CsvSourceFactory.create();
		source.addTopic(FileSystemCsvTopicFactory.withoutWatcherService()
				.createTopic(TABLE, columns("id", "name", "price"), dir.toString()));
		final CsvMessageChannelFactory<Path> channelFactory = new CsvMessageChannelFactory<>(source, datastore);

		datastore.startTransaction(TABLE, "names");
		// Both channels carry the same topic, so one read of a.csv is expected to fill both
		// stores.
		source.fetch(List.of(channelFactory.createChannel(TABLE, TABLE), channelFactory.createChannel(TABLE, "names")));
		datastore.commitTransaction();

		assertEquals(List.of(1), ids(datastore, null));
		assertEquals(List.of("Alice"), datastore.getHead(null).getRows("names").stream().map(row -> row[0]).toList());
	}

	@Test
	void aPublisherMadeBeforeAFieldWasAddedPadsItsTuples() throws Exception {
		final Datastore datastore = datastore();
		// Built while the table still has four fields; desk is added only afterwards.
		final AutoHandleDatastoreSchemaAlterationsTuplePublisher<String> publisher =
				new AutoHandleDatastoreSchemaAlterationsTuplePublisher<>(datastore, List.of(TABLE));
		datastore.addField(TABLE, new FieldDescription("desk", "string"));

		// A four-value tuple published after desk was added is expected to come out with null as
		// its fifth value, committed by the auto-commit wrapper without an explicit transaction.
		new AutoCommitTuplePublisher<>(publisher).publish(null, List.<Object[]>of(new Object[] {1, "Alice", 1.0, "f"}));

		assertEquals(List.of(Arrays.asList(1, "Alice", 1.0, "f", null)), rows(datastore));
	}
}
