/*
 * Runs the Azure plug-in end to end against an Azurite emulator started once for the class. The
 * connection string is set as a system property before the plug-in is initialised, and one
 * BlobServiceClient from the credentials chain is shared for uploads. Tests load CSV blobs into a
 * one-table Datastore, read back a client-side encrypted blob, exercise the credentials chain, the
 * block, append and page blob kinds, directories, ranged channels, and a polling topic. Each test
 * writes into its own container.
 */
package com.ixdaro.vallarel.loading.azure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.azure.security.keyvault.keys.cryptography.KeyEncryptionKeyClientBuilder;
import com.azure.security.keyvault.keys.models.JsonWebKey;
import com.azure.security.keyvault.keys.models.KeyOperation;
import com.azure.storage.blob.BlobServiceClient;
import com.ixdaro.cloud.azure.api.storage.entity.IAzureEntity;
import com.ixdaro.cloud.azure.api.storage.entity.impl.AzureCloudDirectory;
import com.ixdaro.cloud.azure.api.storage.entity.impl.AzureEncryptedBlobPath;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.database.datastore.api.description.FieldDescription;
import com.ixdaro.database.datastore.api.description.TableDescription;
import com.ixdaro.database.datastore.internal.Datastore;
import com.ixdaro.source.common.api.IListenerKey;
import com.ixdaro.source.common.api.impl.AutoCommitTuplePublisher;
import com.ixdaro.source.common.api.impl.TuplePublisher;
import com.ixdaro.source.csv.api.CsvMessageChannelFactory;
import com.ixdaro.source.csv.api.CsvParserConfiguration;
import com.ixdaro.source.csv.api.ICsvSource;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.vallarel.application.internal.loading.cloud.ACloudPath;
import com.ixdaro.vallarel.application.internal.loading.cloud.CloudCsvTopicFactory;
import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.application.private_.loading.DataTablesRegistry;
import com.ixdaro.vallarel.loading.azure.internal.AzurePlugin;
import com.ixdaro.vallarel.loading.azure.private_.auth.AzureCredentialsProviderChain;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Azure plug-in against Azurite. */
class AzurePluginTest {

	/**
	 * Name of the only table of the Datastore; it is also the topic name and the channel name.
	 */
	static final String TABLE = "trades";
	/**
	 * Root URL of the emulated account; the container and the blob name follow it.
	 */
	static final String URL = "https://" + Azurite.ACCOUNT + ".blob.core.windows.net/";
	/**
	 * Credentials file in the user's home that the chain reads; one test writes it and puts back
	 * any file that was there.
	 */
	static final Path CREDENTIALS = Path.of(System.getProperty("user.home"), ".azure", "credentials");

	/**
	 * Shared by every test: set in start and released in stop.
	 */
	static Azurite azurite;
	static AzurePlugin plugin;
	static BlobServiceClient client;

	/**
	 * A new empty directory for each test, used as the source of a file upload.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		// The connection string must be set before AzurePlugin.init and before the shared client
		// is built from the chain.
		azurite = new Azurite();
		System.setProperty("AZURE_CONNECTION_STRING", azurite.connectionString(Azurite.ACCOUNT));
		AzurePlugin.init();
		plugin = (AzurePlugin) Plugin.get(AzurePlugin.PLUGIN_KEY);
		client = AzureCredentialsProviderChain.getInstance().createBlobServiceClient(Azurite.ACCOUNT);
	}

	@AfterAll
	static void stop() throws Exception {
		// The property is cleared so it does not outlive this class.
		System.clearProperty("AZURE_CONNECTION_STRING");
		plugin.uninstall();
		azurite.close();
	}

	/** Loads the blob or the directory of the URL through the plug-in; returns the rows sorted by id. */
	static List<List<Object>> load(String url, String pattern, Map<String, Object> config) throws Exception {
		// A new Datastore for each call keeps rows of earlier loads out of the result; id is the
		// key field.
		final Datastore datastore = new Datastore(new TableDescription(TABLE, List.of(
				new FieldDescription("id", "int"), new FieldDescription("name", "string"),
				new FieldDescription("price", "double")), List.of("id")));
		final ACloudPath<IAzureEntity, BlobServiceClient> path = plugin.parsePath(url, pattern, config).orElseThrow();
		final CsvParserConfiguration parserConfiguration =
				CsvParserConfiguration.builder().withColumnNames(List.of("id", "name", "price")).build();
		try (CloudCsvTopicFactory<IAzureEntity> topicFactory = plugin.createCsvTopicFactory();
				ICsvSource<ICloudEntityPath<IAzureEntity>> source = ICsvSource.<ICloudEntityPath<IAzureEntity>>builder().build()) {
			// A directory gets a directory topic filtered by the glob's regex; a single blob gets
			// a plain topic.
			source.addTopic(path.isDirectory()
					? topicFactory.createDirectoryTopic(TABLE, parserConfiguration, 0, path, path.getRegexPattern().pattern())
					: topicFactory.createTopic(TABLE, parserConfiguration, 0, path));
			// The fetch runs inside a transaction, which is committed before the rows are read.
			datastore.startTransaction(TABLE);
			source.fetch(List.of(new CsvMessageChannelFactory<>(source, datastore).createChannel(TABLE, TABLE)));
			datastore.commitTransaction();
		}
		return rows(datastore);
	}

	/**
	 * Rows sorted by id, each as a List; kept apart from load so the polling test can check the
	 * Datastore while it fills.
	 */
	static List<List<Object>> rows(Datastore datastore) {
		return datastore.getHead(null).getRows(TABLE).stream()
				.sorted(Comparator.comparing(row -> (Integer) row[0]))
				.map(List::of)
				.toList();
	}

	/**
	 * The container is created if needed on each call, so several blobs can go into one container;
	 * the content is stored as UTF-8 text in a block blob.
	 */
	static void upload(String container, String name, String content) {
		final AzureCloudDirectory directory = new AzureCloudDirectory(client, container);
		directory.createIfNotExist();
		directory.getBlockBlob(name).uploadText(content, "UTF-8");
	}

	@Test
	void loadsABlobAndTheBlobsOfADirectoryThatMatchTheGlob() throws Exception {
		upload("load", "dir/a.csv", "1,Alice,1.5\n2,Bob,2\n");
		upload("load", "dir/b.csv", "3,Carol,3\n");
		upload("load", "dir/c.txt", "4,Dan,4\n");
		upload("load", "e.csv", "5,Eve,5\n");
		upload("load", "e.csv.old", "6,Old,6\n");

		// Initialising the plug-in registers it among the cloud plug-ins.
		assertTrue(DataTablesRegistry.getCloudPlugins().contains(plugin));
		// Only dir/a.csv is read: two lines, two rows, with "2" read as the double 2.0.
		assertEquals(List.of(List.of(1, "Alice", 1.5), List.of(2, "Bob", 2.0)), load(URL + "load/dir/a.csv", null, null));
		// "load/dir" without a trailing slash, with the glob *.csv, is read as a directory: a.csv
		// and b.csv, not c.txt.
		assertEquals(List.of(1, 2, 3), load(URL + "load/dir", "*.csv", null).stream().map(row -> row.get(0)).toList());
		// With a trailing slash and no glob every blob under dir/ is read, so ids 1 to 4.
		assertEquals(List.of(1, 2, 3, 4), load(URL + "load/dir/", null, null).stream().map(row -> row.get(0)).toList());
		// a blob whose name begins another blob's name is no directory
		assertEquals(List.of(5), load(URL + "load/e.csv", null, null).stream().map(row -> row.get(0)).toList());
		// A path with another scheme gives an empty Optional.
		assertTrue(plugin.parsePath("s3://bucket/key", null, null).isEmpty());
	}

	@Test
	void readsBackABlobEncryptedWithTheConfiguredKeyPair() throws Exception {
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		final KeyPair keyPair = generator.generateKeyPair();
		// The key may wrap and unwrap content keys; its id "key1" must match key_id in the config
		// below.
		final JsonWebKey key = JsonWebKey.fromRsa(keyPair, List.of(KeyOperation.WRAP_KEY, KeyOperation.UNWRAP_KEY)).setId("key1");
		new AzureCloudDirectory(client, "secret").createIfNotExist();
		// The blob is written through an encrypting path that wraps the content key with the key
		// above using RSA-OAEP.
		new AzureEncryptedBlobPath(client, "secret", "trades.csv", "RSA-OAEP",
				new KeyEncryptionKeyClientBuilder().buildAsyncKeyEncryptionKey(key).block(), null)
				.uploadText("1,Alice,1.5\n2,Bob,2\n", "UTF-8");
		// Gives the plug-in the same key pair, Base64-encoded, and the same key id.
		final Map<String, Object> config = Map.of(
				"public_key", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()),
				"private_key", Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()),
				"key_id", "key1");

		// Reading through the plug-in with the config returns the plain rows.
		assertEquals(List.of(List.of(1, "Alice", 1.5), List.of(2, "Bob", 2.0)), load(URL + "secret/trades.csv", null, config));
		// without the key, the stored bytes are not the CSV text
		assertFalse(new String(new AzureCloudDirectory(client, "secret").getBlockBlob("trades.csv").toEntity()
				.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("1,Alice"));
	}

	@Test
	void theCredentialsChainRefusesAnotherAccountAndTriesTheNextProvider() throws Exception {
		// getInstance returns the chain used by the plug-in, so the test changes the same object
		// the plug-in uses.
		final AzureCredentialsProviderChain chain = AzureCredentialsProviderChain.getInstance();
		Files.createDirectories(CREDENTIALS.getParent());
		// a credentials file that was there before is moved aside and back, unchanged
		final Path saved = CREDENTIALS.resolveSibling("credentials.before-test");
		final boolean existed = Files.exists(CREDENTIALS);
		if (existed) {
			Files.move(CREDENTIALS, saved);
		}
		try {
			// A connection string for account "other" is set, so asking for Azurite.ACCOUNT from
			// it is refused and the chain finds no client.
			System.setProperty("AZURE_CONNECTION_STRING", azurite.connectionString("other"));
			assertNull(chain.createBlobServiceClient(Azurite.ACCOUNT));

			// With the system property still naming "other", the credentials file holding the
			// right account's string is tried next and gives a client for that account.
			Files.writeString(CREDENTIALS, azurite.connectionString(Azurite.ACCOUNT));
			assertEquals(Azurite.ACCOUNT, chain.createBlobServiceClient(Azurite.ACCOUNT).getAccountName());
		} finally {
			// The test's file is removed, any earlier file is restored, and the property is set
			// back for the tests that follow.
			Files.deleteIfExists(CREDENTIALS);
			if (existed) {
				Files.move(saved, CREDENTIALS);
			}
			System.setProperty("AZURE_CONNECTION_STRING", azurite.connectionString(Azurite.ACCOUNT));
		}
	}

	@Test
	void blockAppendAndPageBlobsAndDirectories() throws Exception {
		final AzureCloudDirectory directory = new AzureCloudDirectory(client, "entities");
		directory.createIfNotExist();
		// getEntity, like getBlockBlob, gives a path of the default kind, used here for file.csv
		// and copy.csv.
		final ICloudEntityPath<IAzureEntity> block = directory.getBlockBlob("a/block.csv");
		final ICloudEntityPath<IAzureEntity> append = directory.getAppendBlob("a/append.csv");
		final ICloudEntityPath<IAzureEntity> page = directory.getPageBlob("b/page.bin");
		final ICloudEntityPath<IAzureEntity> fromFile = directory.getEntity("file.csv");

		block.upload("abc".getBytes(StandardCharsets.UTF_8));
		// getOutputStream creates the append blob, replacing any existing one, before writing;
		// closing the stream ends the write.
		try (OutputStream output = append.getOutputStream()) {
			output.write("hello".getBytes(StandardCharsets.UTF_8));
		}
		// Azure page blobs are sized in 512-byte pages, so 512 bytes are taken and 3 bytes are
		// refused.
		page.upload(new byte[512]);
		assertThrows(IxdaRoRuntimeException.class, () -> page.upload(new byte[3]));
		// Upload from a file: "from a file" is 11 bytes.
		fromFile.upload(Files.writeString(dir.resolve("f.csv"), "from a file"));
		final ICloudEntityPath<IAzureEntity> copy = directory.getEntity("copy.csv");
		// copyFrom returns a future; get waits for the copy to finish.
		copy.copyFrom(block.toEntity()).get();

		// 3 bytes for "abc", 5 for "hello", 512 for the page and 11 for the file.
		assertEquals(List.of(3L, 5L, 512L, 11L), List.of(block.getLength(), append.getLength(), page.getLength(), fromFile.getLength()));
		assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), copy.toEntity().getInputStream().readAllBytes());
		assertNotNull(block.getLastModifiedTime());
		// Without recursion only blobs directly in the container are listed, not those under a/ or
		// b/.
		assertEquals(List.of("copy.csv", "file.csv"), names(directory.listEntities(false)));
		// With recursion all 5 blobs are listed: block, append, page, file and copy.
		assertEquals(5, directory.listEntities(true).size());
		// Names listed from the sub-directory keep the "a/" prefix.
		assertEquals(List.of("a/block.csv", "a/append.csv").stream().sorted().toList(),
				names(directory.getSubDirectory("a").listEntities(true)));
		// Two directories: a and b.
		assertEquals(2, directory.listDirectories().size());

		// After the delete the path reports no blob: false, a null time and a length of -1.
		block.delete();
		assertFalse(block.exists());
		assertNull(block.getLastModifiedTime());
		assertEquals(-1L, block.getLength());
	}

	/**
	 * Names are sorted so the assertion does not depend on the listing's order.
	 */
	static List<String> names(List<ICloudEntityPath<IAzureEntity>> paths) {
		return paths.stream().map(ICloudEntityPath::getName).sorted().toList();
	}

	@Test
	void theChannelsReadTheBytesOfABlobAtAnyPosition() throws Exception {
		// 20 bytes; with parts of 4 bytes that makes 5 parts, at 0, 4, 8, 12 and 16.
		final String content = "0123456789abcdefghij";
		upload("channel", "data.txt", content);
		final ExecutorService executor = Executors.newFixedThreadPool(2);
		final CloudFetchingConfig config =
				CloudFetchingConfig.builder().partLength(4).downloadThreadCount(2).prefetchedPartsLimit(3).build();
		final ACloudPath<IAzureEntity, BlobServiceClient> path = plugin.parsePath(URL + "channel/data.txt", null, null).orElseThrow();
		// One channel comes from the plug-in's channel factory on the entity path and one from the
		// path itself; both use the same fetching config and executor.
		try (SeekableByteChannel whole = plugin.createChannelFactory(config, executor).apply(path.toEntityPath());
				SeekableByteChannel ranged = path.toFetchingChannel(config, executor)) {
			final ByteBuffer all = ByteBuffer.allocate(32);
			// The 32-byte buffer holds all 20 bytes; the loop stops when a read returns 0 or -1.
			while (whole.read(all) > 0) {
				// read on
			}
			// from inside a part to inside the next two
			final ByteBuffer part = ByteBuffer.allocate(7);
			// Position 6 is in the part from 4 to 7; 7 bytes end at index 12, in the part from 12
			// to 15, after the whole part from 8 to 11.
			ranged.position(6).read(part);

			assertEquals(content, new String(all.array(), 0, all.position(), StandardCharsets.UTF_8));
			// The buffer is filled completely, so the whole array is compared: indexes 6 to 12 are
			// "6789abc".
			assertEquals("6789abc", new String(part.array(), StandardCharsets.UTF_8));
			assertEquals(20, whole.size());
		} finally {
			// shutdownNow in finally stops the download threads even when an assertion fails.
			executor.shutdownNow();
		}
	}

	@Test
	void aPollingTopicPicksUpANewBlob() throws Exception {
		// a.csv is there before the topic starts; b.csv is uploaded only once the source listens.
		upload("polled", "a.csv", "1,Alice,1\n");
		final Datastore datastore = new Datastore(new TableDescription(TABLE, List.of(
				new FieldDescription("id", "int"), new FieldDescription("name", "string"),
				new FieldDescription("price", "double")), List.of("id")));
		final ACloudPath<IAzureEntity, BlobServiceClient> path = plugin.parsePath(URL + "polled/", "*.csv", null).orElseThrow();
		try (CloudCsvTopicFactory<IAzureEntity> topicFactory = plugin.createCsvTopicFactory();
				ICsvSource<ICloudEntityPath<IAzureEntity>> source = ICsvSource.<ICloudEntityPath<IAzureEntity>>builder().build()) {
			// The third argument is 100 here where load passes 0; the test relies on this topic
			// going on watching the directory for new blobs.
			source.addTopic(topicFactory.createDirectoryTopic(TABLE, CsvParserConfiguration.builder()
					.withColumnNames(List.of("id", "name", "price")).build(), 100, path, path.getRegexPattern().pattern()));
			// No transaction is opened here as in load: rows go through an auto-committing
			// publisher, so they show up in the Datastore as they arrive.
			final IListenerKey key = source.listen(new CsvMessageChannelFactory<>(source, datastore).createChannel(TABLE, TABLE)
					.withPublisher(new AutoCommitTuplePublisher<>(new TuplePublisher<>(datastore, TABLE))));
			upload("polled", "b.csv", "2,Bob,2\n");
			// Waits up to 20 seconds, checking every 50 ms, for the row of b.csv to appear.
			final long end = System.nanoTime() + 20_000_000_000L;
			while (rows(datastore).size() < 2 && System.nanoTime() < end) {
				Thread.sleep(50);
			}
			// Listening is cancelled before the source is closed by try-with-resources.
			key.cancel();
		}
		// Id 1 from the first pass and id 2 from the blob added later.
		assertEquals(List.of(1, 2), rows(datastore).stream().map(row -> row.get(0)).toList());
	}
}
