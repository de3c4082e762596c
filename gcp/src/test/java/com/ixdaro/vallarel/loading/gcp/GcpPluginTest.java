/*
 * Tests the Google Cloud Storage plug-in against a local GcsServer started once for the whole
 * class. start points the client at the server through system properties and a credentials file,
 * installs the plug-in and keeps the plug-in and its Storage service in static fields shared by
 * every test. load builds a fresh keyed table on each call, fetches a URL through the plug-in's
 * topic factory and returns the sorted ids. Each assertion on it therefore checks which objects a
 * URL and glob select. The other tests cover entity paths and directories, bucket deletion, ranged
 * reading channels and the credentials lookup.
 */
package com.ixdaro.vallarel.loading.gcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.storage.Storage;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudDirectory;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.google.api.storage.GoogleEntity;
import com.ixdaro.cloud.google.api.storage.impl.GoogleCloudDirectory;
import com.ixdaro.cloud.google.api.storage.impl.GoogleEntityPath;
import com.ixdaro.cloud.google.private_.BucketUtil;
import com.ixdaro.database.datastore.api.description.FieldDescription;
import com.ixdaro.database.datastore.api.description.TableDescription;
import com.ixdaro.database.datastore.internal.Datastore;
import com.ixdaro.source.csv.api.CsvMessageChannelFactory;
import com.ixdaro.source.csv.api.CsvParserConfiguration;
import com.ixdaro.source.csv.api.ICsvSource;
import com.ixdaro.vallarel.application.internal.loading.cloud.ACloudPath;
import com.ixdaro.vallarel.application.internal.loading.cloud.CloudCsvTopicFactory;
import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.loading.gcp.internal.GcpPlugin;
import com.ixdaro.vallarel.loading.gcp.private_.impl.GoogleStorageProvider;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.gcs.GcsServer;

/** The Google Cloud Storage plug-in against the stand-in server of stubs/. */
class GcpPluginTest {

	static final String TABLE = "trades";

	static GcsServer server;
	static GcpPlugin plugin;
	static Storage storage;

	@BeforeAll
	static void start() throws Exception {
		// The server keeps its data in a new temporary directory under target.
		server = new GcsServer(0, Files.createTempDirectory(Path.of("target"), "gcs-standin"));
		// These properties and the credentials property are set before GcpPlugin.init and
		// getService, so that both see them.
		server.clientProperties().forEach(System::setProperty);
		System.setProperty(GoogleStorageProvider.GOOGLE_APPLICATION_CREDENTIALS, server.getCredentialsFile().toString());
		GcpPlugin.init();
		plugin = (GcpPlugin) Plugin.get(GcpPlugin.PLUGIN_KEY);
		storage = GoogleStorageProvider.getService();
	}

	@AfterAll
	static void stop() throws Exception {
		// The plug-in is uninstalled before the server it talks to is closed.
		plugin.uninstall();
		server.close();
	}

	static void upload(String bucket, String name, String content) {
		new GoogleEntityPath(storage, bucket, name).uploadText(content, "UTF-8");
	}

	/** Loads the object or the directory of the URL through the plug-in; returns the ids of the rows. */
	static List<Object> load(String url, String pattern) throws Exception {
		// A fresh table with key id, so calls do not see rows from each other.
		final Datastore datastore = new Datastore(new TableDescription(TABLE, List.of(
				new FieldDescription("id", "int"), new FieldDescription("name", "string"),
				new FieldDescription("price", "double")), List.of("id")));
		// Each URL is parsed with its glob and a null config.
		final ACloudPath<GoogleEntity, Storage> path = plugin.parsePath(url, pattern, null).orElseThrow();
		final CsvParserConfiguration parserConfiguration =
				CsvParserConfiguration.builder().withColumnNames(List.of("id", "name", "price")).build();
		try (CloudCsvTopicFactory<GoogleEntity> topicFactory = plugin.createCsvTopicFactory();
				ICsvSource<ICloudEntityPath<GoogleEntity>> source = ICsvSource.<ICloudEntityPath<GoogleEntity>>builder().build()) {
			// A polling delay of 0 is used because the test fetches once.
			source.addTopic(path.isDirectory()
					? topicFactory.createDirectoryTopic(TABLE, parserConfiguration, 0, path,
							path.getRegexPattern() == null ? null : path.getRegexPattern().pattern())
					: topicFactory.createTopic(TABLE, parserConfiguration, 0, path));
			datastore.startTransaction(TABLE);
			source.fetch(List.of(new CsvMessageChannelFactory<>(source, datastore).createChannel(TABLE, TABLE)));
			datastore.commitTransaction();
		}
		// Ids are sorted so the result does not depend on the row order of the head. They are cast
		// to Integer because the id field is declared int.
		return datastore.getHead(null).getRows(TABLE).stream()
				.sorted(Comparator.comparing(row -> (Integer) row[0])).map(row -> row[0]).toList();
	}

	@Test
	void loadsAnObjectAndTheObjectsOfADirectoryThatMatchTheGlob() throws Exception {
		// Traced through load: the single object gives 1 and 2, and *.csv keeps only dir/a.csv.
		// **.csv also reaches dir/sub/b.csv for 3. No pattern takes everything under dir/,
		// including c.txt, for 1 to 4.
		upload("load", "dir/a.csv", "1,Alice,1.5\n2,Bob,2\n");
		upload("load", "dir/sub/b.csv", "3,Carol,3\n");
		upload("load", "dir/c.txt", "4,Dan,4\n");
		upload("load", "e.csv", "5,Eve,5\n");
		upload("load", "e.csv.old", "6,Old,6\n");

		assertEquals(List.of(1, 2), load("gs://load/dir/a.csv", null));
		assertEquals(List.of(1, 2), load("gs://load/dir/", "*.csv"));
		assertEquals(List.of(1, 2, 3), load("gs://load/dir/", "**.csv"));
		assertEquals(List.of(1, 2, 3, 4), load("gs://load/dir/", null));
		// an object whose name begins another object's name is no directory
		assertEquals(List.of(5), load("gs://load/e.csv", null));
		// A URL of another scheme yields an empty Optional, which is how LoadCsv tells plug-ins
		// apart.
		assertTrue(plugin.parsePath("s3://load/dir", null, null).isEmpty());
	}

	@Test
	void entityPathsDirectoriesAndBuckets() throws Exception {
		// The directory is the bucket "entities", which deleteBucket removes at the end.
		final GoogleCloudDirectory directory = new GoogleCloudDirectory(storage, "entities");
		directory.createIfNotExist();
		final ICloudEntityPath<GoogleEntity> a = directory.getEntity("a.csv");
		final ICloudEntityPath<GoogleEntity> b = directory.getSubDirectory("sub").getEntity("b.csv");
		// "abc" is 3 bytes. b is first written with "-" and then replaced through its output
		// stream by "hello", so the lengths are 3 and 5.
		a.upload("abc".getBytes(StandardCharsets.UTF_8));
		// the output stream writes over an object that exists
		b.uploadText("-", "UTF-8");
		try (OutputStream output = b.getOutputStream()) {
			output.write("hello".getBytes(StandardCharsets.UTF_8));
		}
		final ICloudEntityPath<GoogleEntity> copy = directory.getEntity("copy.csv");
		// The copy is equal to the returned path because AEntityPath equality compares only class,
		// bucket and name.
		final ICloudEntityPath<GoogleEntity> copied = copy.copyFrom(a.toEntity()).get();

		assertTrue(a.exists());
		assertEquals(List.of(3L, 5L), List.of(a.getLength(), b.getLength()));
		assertNotNull(a.getLastModifiedTime());
		assertEquals(copy, copied);
		assertEquals("abc", new String(copy.toEntity().getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		// Without recursion only the top-level objects are listed; with it, sub/b.csv is included
		// too.
		assertEquals(List.of("a.csv", "copy.csv"), names(directory.listEntities(false)));
		assertEquals(List.of("a.csv", "copy.csv", "sub/b.csv"), names(directory.listEntities(true)));
		assertEquals(List.of("sub/"), directory.listDirectories().stream().map(ICloudDirectory::getPrefix).toList());

		// After deletion the path reports that the object is absent, a null modification time and
		// a length of -1.
		a.delete();
		assertFalse(a.exists());
		assertNull(a.getLastModifiedTime());
		assertEquals(-1L, a.getLength());
		// deleteBucket first removes the remaining objects, copy.csv and sub/b.csv, and then the
		// bucket itself.
		BucketUtil.deleteBucket(storage, "entities");
		assertNull(storage.get("entities"));
	}

	static List<String> names(List<ICloudEntityPath<GoogleEntity>> paths) {
		return paths.stream().map(ICloudEntityPath::getName).sorted().toList();
	}

	@Test
	void theChannelsReadTheBytesOfAnObjectAtAnyPosition() throws Exception {
		final String content = "0123456789abcdefghij";
		upload("channel", "data.txt", content);
		final ExecutorService executor = Executors.newFixedThreadPool(2);
		// Parts are 4 bytes, so the 20-byte content is five parts: 0-3, 4-7, 8-11, 12-15 and
		// 16-19. Two download threads are used, with at most 3 parts prefetched.
		final CloudFetchingConfig config =
				CloudFetchingConfig.builder().partLength(4).downloadThreadCount(2).prefetchedPartsLimit(3).build();
		final ACloudPath<GoogleEntity, Storage> path = plugin.parsePath("gs://channel/data.txt", null, null).orElseThrow();
		// One channel comes from the plug-in's channel factory, the other straight from the parsed
		// path. Both are closed by the try block.
		try (SeekableByteChannel whole = plugin.createChannelFactory(config, executor).apply(path.toEntityPath());
				SeekableByteChannel ranged = path.toFetchingChannel(config, executor)) {
			// The 32-byte buffer holds all 20 bytes. The loop stops when read returns 0 or -1.
			final ByteBuffer all = ByteBuffer.allocate(32);
			while (whole.read(all) > 0) {
				// read on
			}
			// from the last byte of a part to the first of the next
			final ByteBuffer edge = ByteBuffer.allocate(2);
			// Position 7 is the last byte of part 4-7 and 8 the first of part 8-11, so the read
			// must cross a part boundary to return "78".
			ranged.position(7).read(edge);

			assertEquals(content, new String(all.array(), 0, all.position(), StandardCharsets.UTF_8));
			assertEquals("78", new String(edge.array(), StandardCharsets.UTF_8));
		} finally {
			// shutdownNow in finally stops the download threads even when an assertion fails.
			executor.shutdownNow();
		}
	}

	@Test
	void theCredentialsFileOfThePropertyIsUsedElseTheDefaultCredentials() {
		// With the property set in start, the credentials are the service account of the server's
		// credentials file.
		assertEquals("loader@standin.iam.gserviceaccount.com",
				((ServiceAccountCredentials) GoogleStorageProvider.getCredentials()).getClientEmail());
		// clearProperty returns the previous value, which finally restores so that the other tests
		// keep the server's credentials.
		final String file = System.clearProperty(GoogleStorageProvider.GOOGLE_APPLICATION_CREDENTIALS);
		try {
			assertFalse(GoogleStorageProvider.getCredentials() instanceof ServiceAccountCredentials);
		} finally {
			System.setProperty(GoogleStorageProvider.GOOGLE_APPLICATION_CREDENTIALS, file);
		}
	}
}
