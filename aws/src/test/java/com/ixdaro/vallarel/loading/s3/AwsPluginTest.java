/*
 * Runs the Amazon S3 plug-in end to end against an S3Mock process and a KMS server, both started
 * once for the class, with the SDK pointed at them through system properties before the plug-in is
 * initialised. Each test gets an S3 client by parsing a path through the plug-in and uploads
 * objects with BucketUtil and S3EntityPath. It then reads them back through the plug-in as CSV
 * rows loaded into a one-table Datastore, as entity paths and directories, or as seekable
 * channels. The plug-in, the servers and the stored objects are shared by all tests, and each test
 * writes into its own bucket.
 */
package com.ixdaro.vallarel.loading.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.cloud.aws.api.s3.entity.S3Entity;
import com.ixdaro.cloud.aws.api.s3.entity.UserDefinedMetadataHeaderUtils;
import com.ixdaro.cloud.aws.api.s3.entity.impl.S3CloudDirectory;
import com.ixdaro.cloud.aws.api.s3.entity.impl.S3EntityPath;
import com.ixdaro.cloud.aws.private_.BucketUtil;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.database.datastore.api.description.FieldDescription;
import com.ixdaro.database.datastore.api.description.TableDescription;
import com.ixdaro.database.datastore.internal.Datastore;
import com.ixdaro.source.csv.api.CsvMessageChannelFactory;
import com.ixdaro.source.csv.api.CsvParserConfiguration;
import com.ixdaro.source.csv.api.ICsvSource;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.vallarel.application.internal.loading.cloud.ACloudPath;
import com.ixdaro.vallarel.application.internal.loading.cloud.CloudCsvTopicFactory;
import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.loading.s3.internal.AwsPlugin;
import com.ixdaro.vallarel.loading.s3.private_.impl.S3CredentialsProviderChain;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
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

import software.amazon.awssdk.services.s3.S3Client;
import standin.kms.KmsServer;

/** The Amazon S3 plug-in against S3Mock and the KMS stand-in of stubs/. */
class AwsPluginTest {

	/**
	 * Name of the only table of the Datastore; it is also the topic name and the channel name in
	 * load.
	 */
	static final String TABLE = "trades";
	/**
	 * Prefix that puts an access key and a secret into the path, so paths parsed with it get a
	 * client with those keys; the bucket and the key follow it.
	 */
	static final String KEYS = "s3://key:secret@";

	/**
	 * Shared by every test: set in start and released in stop.
	 */
	static S3Mock s3;
	static KmsServer kms;
	static AwsPlugin plugin;

	/**
	 * The endpoint properties must be set before AwsPlugin.init so that clients built afterwards
	 * talk to the local servers; turning off EC2 metadata keeps the SDK from probing the instance
	 * metadata service for credentials or region.
	 */
	@BeforeAll
	static void start() throws Exception {
		s3 = new S3Mock();
		kms = new KmsServer(0);
		System.setProperty("aws.endpointUrlS3", s3.endpoint());
		System.setProperty("aws.endpointUrlKms", "http://127.0.0.1:" + kms.getPort());
		System.setProperty("aws.disableEc2Metadata", "true");
		AwsPlugin.init();
		plugin = (AwsPlugin) Plugin.get(AwsPlugin.PLUGIN_KEY);
	}

	/**
	 * Releases what start built, in the reverse order.
	 */
	@AfterAll
	static void stop() throws Exception {
		plugin.uninstall();
		kms.close();
		s3.close();
	}

	/**
	 * Parses a throwaway path only to get the client that the plug-in builds for this config, null
	 * for a plain client or an encryption map for an encrypting one.
	 */
	static S3Client client(Map<String, Object> config) {
		return plugin.parsePath(KEYS + "any", null, config).orElseThrow().getClient();
	}

	/**
	 * Calling createBucket once per object relies on it logging, not failing, when the bucket is
	 * already owned, so several objects can go into one bucket.
	 */
	static void upload(S3Client client, String bucket, String key, String content) {
		BucketUtil.createBucket(client, bucket);
		new S3EntityPath(client, bucket, key).upload(content.getBytes(StandardCharsets.UTF_8));
	}

	/** Loads the object or the directory of the URL through the plug-in; returns the rows sorted by id. */
	static List<List<Object>> load(String url, String pattern, Map<String, Object> config) throws Exception {
		// A new Datastore for each call keeps rows of earlier loads out of the result; id is the
		// key field.
		final Datastore datastore = new Datastore(new TableDescription(TABLE, List.of(
				new FieldDescription("id", "int"), new FieldDescription("name", "string"),
				new FieldDescription("price", "double")), List.of("id")));
		final ACloudPath<S3Entity, S3Client> path = plugin.parsePath(url, pattern, config).orElseThrow();
		final CsvParserConfiguration parserConfiguration =
				CsvParserConfiguration.builder().withColumnNames(List.of("id", "name", "price")).build();
		try (CloudCsvTopicFactory<S3Entity> topicFactory = plugin.createCsvTopicFactory();
				ICsvSource<ICloudEntityPath<S3Entity>> source = ICsvSource.<ICloudEntityPath<S3Entity>>builder().build()) {
			// A directory gets a directory topic filtered by the glob's regex, or by null when no
			// glob was given, which reads every object under the prefix; an object gets a plain
			// topic.
			source.addTopic(path.isDirectory()
					? topicFactory.createDirectoryTopic(TABLE, parserConfiguration, 0, path,
							path.getRegexPattern() == null ? null : path.getRegexPattern().pattern())
					: topicFactory.createTopic(TABLE, parserConfiguration, 0, path));
			// The fetch runs inside a transaction, which is committed before the head is read.
			datastore.startTransaction(TABLE);
			source.fetch(List.of(new CsvMessageChannelFactory<>(source, datastore).createChannel(TABLE, TABLE)));
			datastore.commitTransaction();
		}
		// Rows are sorted by id because the order in which objects and lines arrive is not fixed;
		// each row array becomes a List so it can be compared with equals.
		return datastore.getHead(null).getRows(TABLE).stream()
				.sorted(Comparator.comparing(row -> (Integer) row[0])).map(List::of).toList();
	}

	/**
	 * Keeps only the first column, the id, of each row.
	 */
	static List<Object> ids(List<List<Object>> rows) {
		return rows.stream().map(row -> row.get(0)).toList();
	}

	@Test
	void loadsAnObjectAndTheObjectsOfADirectoryThatMatchTheGlob() throws Exception {
		final S3Client client = client(null);
		upload(client, "load", "dir/a.csv", "1,Alice,1.5\n2,Bob,2\n");
		upload(client, "load", "dir/b.csv", "3,Carol,3\n");
		upload(client, "load", "dir/c.txt", "4,Dan,4\n");
		upload(client, "load", "e.csv", "5,Eve,5\n");
		upload(client, "load", "e.csv.old", "6,Old,6\n");

		// Only dir/a.csv is read: its two lines become two rows, with "2" in the price column read
		// as the double 2.0.
		assertEquals(List.of(List.of(1, "Alice", 1.5), List.of(2, "Bob", 2.0)), load(KEYS + "load/dir/a.csv", null, null));
		// The glob *.csv keeps a.csv and b.csv and drops c.txt, so ids 1, 2, 3.
		assertEquals(List.of(1, 2, 3), ids(load(KEYS + "load/dir/", "*.csv", null)));
		// Without a glob every object under dir/ is read, c.txt included, so ids 1 to 4.
		assertEquals(List.of(1, 2, 3, 4), ids(load(KEYS + "load/dir/", null, null)));
		// an object whose name begins another object's name is no directory
		assertEquals(List.of(5), ids(load(KEYS + "load/e.csv", null, null)));
		// A path with another scheme gives an empty Optional instead of an exception.
		assertTrue(plugin.parsePath("gs://load/dir", null, null).isEmpty());
	}

	@Test
	void withoutKeysInThePathTheDefaultChainIsTriedThenAnonymousAccess() {
		// Credentials given as system properties must be found by the default chain.
		System.setProperty("aws.accessKeyId", "fromProperties");
		System.setProperty("aws.secretAccessKey", "secret");
		final S3CredentialsProviderChain chain = new S3CredentialsProviderChain();
		try {
			assertEquals("fromProperties", chain.resolveCredentials().accessKeyId());
		} finally {
			// Cleared in finally so no later client or test picks them up.
			System.clearProperty("aws.accessKeyId");
			System.clearProperty("aws.secretAccessKey");
		}
		// With no credentials found, the chain falls back to anonymous credentials, which carry no
		// access key id.
		assertNull(new S3CredentialsProviderChain().resolveCredentials().accessKeyId());
		// the anonymous client reads
		upload(client(null), "public", "a.csv", "1,Alice,1\n");
		// The path carries no keys, so the anonymous client reads; toEntity fetches the object's
		// metadata, which fails if the object cannot be read.
		assertEquals("public", plugin.parsePath("s3://public/a.csv", null, null).orElseThrow().toEntityPath().toEntity().getBucket());
	}

	@Test
	void objectsEncryptedWithTheConfiguredKeyPairOrKmsKeyAreReadBackPlain() throws Exception {
		// A fresh 2048-bit RSA key pair for each run; its public and private keys go into the
		// config Base64-encoded.
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		final KeyPair keyPair = generator.generateKeyPair();
		final Map<String, Object> keyPairConfig = Map.of("region", "us-east-1",
				"public_key", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()),
				"private_key", Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()));
		// Config for encryption with a KMS key, named by alias, on the KMS server of start.
		final Map<String, Object> kmsConfig = Map.of("region", "us-east-1", "key_id", "alias/loading");
		// Each object is uploaded through a client built with one of the two configs.
		upload(client(keyPairConfig), "secret", "pair.csv", "1,Alice,1.5\n2,Bob,2\n");
		upload(client(kmsConfig), "secret", "kms.csv", "3,Carol,3\n");

		// Reading back with the same config returns the plain rows.
		assertEquals(List.of(List.of(1, "Alice", 1.5), List.of(2, "Bob", 2.0)), load(KEYS + "secret/pair.csv", null, keyPairConfig));
		assertEquals(List.of(List.of(3, "Carol", 3.0)), load(KEYS + "secret/kms.csv", null, kmsConfig));
		// A client without encryption config reads the stored bytes, which do not begin with the
		// CSV text.
		assertFalse(new String(new S3EntityPath(client(null), "secret", "kms.csv").toEntity().getInputStream().readAllBytes(),
				StandardCharsets.UTF_8).startsWith("3,Carol"));
		// A config with only a region names neither a key pair nor a KMS key, and parsePath
		// refuses it.
		final IxdaRoRuntimeException refused = assertThrows(IxdaRoRuntimeException.class,
				() -> plugin.parsePath(KEYS + "secret/kms.csv", null, Map.of("region", "us-east-1")));
		assertTrue(refused.getMessage().startsWith("Fail to deserialize AWS client side encryption config"));
	}

	@Test
	void entityPathsDirectoriesAndBuckets() throws Exception {
		final S3Client client = client(null);
		// The empty prefix makes the directory the bucket's root.
		final S3CloudDirectory directory = new S3CloudDirectory(client, "entities", "");
		// Called twice: the second call, on a bucket that now exists, must not fail.
		directory.createIfNotExist();
		directory.createIfNotExist();
		BucketUtil.ensureBucketExists(client, "entities");
		final S3EntityPath a = (S3EntityPath) directory.getEntity("a.csv");
		final ICloudEntityPath<S3Entity> b = directory.getSubDirectory("sub").getEntity("b.csv");
		a.upload("abcdef".getBytes(StandardCharsets.UTF_8));
		// The write is completed by closing the stream in try-with-resources.
		try (OutputStream output = b.getOutputStream()) {
			output.write("hello".getBytes(StandardCharsets.UTF_8));
		}
		final ICloudEntityPath<S3Entity> copy = directory.getEntity("copy.csv");
		// copyFrom returns a future; get waits for the copy to finish.
		copy.copyFrom(a.toEntity()).get();

		assertTrue(a.exists());
		// 6 bytes for "abcdef" and 5 bytes for "hello".
		assertEquals(List.of(6L, 5L), List.of(a.getLength(), b.getLength()));
		assertNotNull(a.getLastModifiedTime());
		// Offset 2 and length 3 of "abcdef" give the bytes at indexes 2, 3 and 4, "cde".
		assertEquals("cde", new String(a.toEntityWithRange(2, 3).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals("abcdef", new String(copy.toEntity().getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		// Without recursion sub/b.csv is left out.
		assertEquals(List.of("a.csv", "copy.csv"), names(directory.listEntities(false)));
		// With recursion sub/b.csv is listed by its name below the directory.
		assertEquals(List.of("a.csv", "copy.csv", "sub/b.csv"), names(directory.listEntities(true)));
		// Only "sub" holds objects below the root.
		assertEquals(1, directory.listDirectories().size());
		// A missing bucket gives NoSuchBucketException, which ensureBucketExists wraps in an
		// IxdaRoRuntimeException.
		assertThrows(IxdaRoRuntimeException.class, () -> BucketUtil.ensureBucketExists(client, "missing"));
		// Reading a header that is absent from the metadata throws.
		assertThrows(IxdaRoRuntimeException.class,
				() -> UserDefinedMetadataHeaderUtils.readMetadata(Map.of(), "x-amz-meta-length"));

		// After the delete the path reports no object: false, a null time and a length of -1.
		a.delete();
		assertFalse(a.exists());
		assertNull(a.getLastModifiedTime());
		assertEquals(-1L, a.getLength());
	}

	/**
	 * Names are sorted so the assertion does not depend on the listing's order.
	 */
	static List<String> names(List<ICloudEntityPath<S3Entity>> paths) {
		return paths.stream().map(ICloudEntityPath::getName).sorted().toList();
	}

	@Test
	void theChannelsReadTheBytesOfAnObjectAtAnyPosition() throws Exception {
		// 20 bytes; with parts of 4 bytes that makes 5 parts, at 0, 4, 8, 12 and 16.
		final String content = "0123456789abcdefghij";
		upload(client(null), "channel", "data.txt", content);
		final ExecutorService executor = Executors.newFixedThreadPool(2);
		final CloudFetchingConfig config =
				CloudFetchingConfig.builder().partLength(4).downloadThreadCount(2).prefetchedPartsLimit(3).build();
		final ACloudPath<S3Entity, S3Client> path = plugin.parsePath(KEYS + "channel/data.txt", null, null).orElseThrow();
		// One channel comes from the plug-in's channel factory on the entity path and one from the
		// path itself; both use the same fetching config and executor.
		try (SeekableByteChannel whole = plugin.createChannelFactory(config, executor).apply(path.toEntityPath());
				SeekableByteChannel ranged = path.toFetchingChannel(config, executor)) {
			final ByteBuffer all = ByteBuffer.allocate(32);
			// The 32-byte buffer holds all 20 bytes; the loop stops when a read returns 0 or -1.
			while (whole.read(all) > 0) {
				// read on
			}
			// the last part, cut short by the end of the object
			final ByteBuffer end = ByteBuffer.allocate(8);
			// Position 15 is inside the part from 12 to 15; the read goes on to the end at 19, so
			// 5 of the 8 bytes are filled: index 15 is "f" and 19 is "j".
			ranged.position(15).read(end);

			assertEquals(content, new String(all.array(), 0, all.position(), StandardCharsets.UTF_8));
			assertEquals("fghij", new String(end.array(), 0, end.position(), StandardCharsets.UTF_8));
		} finally {
			// shutdownNow in finally stops the download threads even when an assertion fails.
			executor.shutdownNow();
		}
	}
}
