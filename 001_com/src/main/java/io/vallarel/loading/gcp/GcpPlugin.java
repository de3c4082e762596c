package io.vallarel.loading.gcp;

import com.ixdaro.cloud.entity.ICloudEntityPath;
import com.ixdaro.cloud.fetch.impl.AConcurrentlyFetchingChannel;
import com.ixdaro.cloud.google.storage.fetch.impl.GoogleBlobChannel;
import com.ixdaro.parquet.IStoreToParquetMapping;
import com.ixdaro.parquet.impl.ParquetParser;
import com.ixdaro.parquet.parsers.IParquetFieldParsers;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Storage;

import io.vallarel.loading.DataTablesRegistry;
import io.vallarel.loading.cloud.ACloudPath;
import io.vallarel.loading.cloud.CloudCsvTopicFactory;
import io.vallarel.loading.cloud.CloudPlugin;
import io.vallarel.loading.gcp.impl.GoogleCloudCsvTopicFactory;
import io.vallarel.loading.gcp.impl.GooglePath;
import io.vallarel.loading.gcp.impl.GoogleStorageProvider;
import io.vallarel.loading.parquet.cloud.CloudParquetHelper;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Plugin to deal with paths with type Google
 */
public class GcpPlugin implements CloudPlugin<Storage> {

	/**
	 * Key specifying to the DataTablesRegistry which CloudPlugin to use
	 */
	public static final String KEY = "GCP";

	/**
	 * Created lazily by createClient and then reused, so every path parsed through this plugin
	 * shares one client.
	 */
	private Storage googleClient = null;

	/**
	 * Single shared instance: init registers it, and parsePath always takes its client from it,
	 * not from the receiver.
	 */
	private static final GcpPlugin INSTANCE = new GcpPlugin();

	/**
	 * Registers GcpPlugin to the DataTablesRegistry in order to deal with Google paths
	 */
	public static void init() {
		DataTablesRegistry.registerCloudPlugin(INSTANCE);
	}

	/**
	 * Check-then-set with no locking, so two threads racing on the first call may each build a
	 * client and one is kept.
	 */
	private Storage createClient() {
		if (googleClient == null) {
			googleClient = GoogleStorageProvider.getService();
		}
		return googleClient;
	}

	@Override
	public void visitPath(
			ACloudPath<?, ?> cloudPath,
			ParquetParser parser,
			IParquetFieldParsers parsers,
			IStoreToParquetMapping mapping) {
		GooglePath googlePath = (GooglePath) cloudPath;

		// The cast gives the lambda its target type; each channel fetches with the shared cloud
		// config and executor from CloudParquetHelper.
		final var factory = (Function<ICloudEntityPath<Blob>, AConcurrentlyFetchingChannel<Blob>>) path ->
		new GoogleBlobChannel(path, CloudParquetHelper.getCloudConfig(), CloudParquetHelper.getExecutorService());

		// Directories go through the parse call that takes a directory; a single object is read by
		// parseInOneThread.
		if (cloudPath.isDirectory()) {
			// Parsing as a directory
			parser.parse(googlePath.toCloudDirectory(), factory, parsers, mapping);
		} else {
			// Parsing as a file
			parser.parseInOneThread(googlePath.toEntityPath(), factory, parsers, mapping);
		}
	}

	@Override
	public String getKey() {
		return KEY;
	}

	@Override
	public CloudCsvTopicFactory<Blob> createCsvTopicFactory() {
		return new GoogleCloudCsvTopicFactory();
	}

	/**
	 * Creates a ACloudPath for the given input from the Google plugin
	 * @param fullPath path to parse
	 * @param pattern describes which files to consider
	 * @param config machine configuration
	 * @return the ACloudPath created from the input
	 */
	public Optional<GooglePath> parsePath(String fullPath, String pattern, Map<String, Object> config) {
		// The config argument is not used; the client comes from the lazily built shared instance.
		return GooglePath.parsePath(fullPath, INSTANCE::createClient, pattern);
	}
}
