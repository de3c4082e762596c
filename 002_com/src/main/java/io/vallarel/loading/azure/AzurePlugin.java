package io.vallarel.loading.azure;

import com.ixdaro.cloud.azure.storage.fetch.impl.AzureBlobChannel;
import com.ixdaro.cloud.entity.ICloudEntityPath;
import com.ixdaro.cloud.fetch.impl.AConcurrentlyFetchingChannel;
import com.ixdaro.parquet.IStoreToParquetMapping;
import com.ixdaro.parquet.impl.ParquetParser;
import com.ixdaro.parquet.parsers.IParquetFieldParsers;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.specialized.BlobClientBase;
import com.selsaren.jackson.impl.JacksonSerializer;

import io.vallarel.loading.DataTablesRegistry;
import io.vallarel.loading.azure.auth.AzureCredentialsProviderChain;
import io.vallarel.loading.azure.config.AzureKeyPairConfig;
import io.vallarel.loading.azure.impl.AzureCloudCsvTopicFactory;
import io.vallarel.loading.azure.impl.AzurePath;
import io.vallarel.loading.cloud.ACloudPath;
import io.vallarel.loading.cloud.CloudCsvTopicFactory;
import io.vallarel.loading.cloud.CloudPlugin;
import io.vallarel.loading.parquet.cloud.CloudParquetHelper;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Cloud plugin in charge of augmenting Vallarel Python possibilities to be integrated with the Azure environment.
 *
 */
public class AzurePlugin implements CloudPlugin<BlobServiceClient> {

	private static final AzurePlugin INSTANCE = new AzurePlugin();
	public static final String KEY = "Azure";

	/**
	 * Initialize the plugin in the current VallarelSession. Needs to be activated before any interact with the Azure
	 * environment.
	 */
	public static void init() {
		DataTablesRegistry.registerCloudPlugin(INSTANCE);
	}

	/**
	 * Supplier of {@link BlobServiceClient} to allow compatibility with {@link AzurePath#parsePath(String, Function,
	 * String, AzureKeyPairConfig)}.
	 *
	 * @param accountName
	 *            Account's name associated to the required client
	 *
	 * @return a {@link BlobServiceClient} if it is possible to find valid credentials otherwise null.
	 */
	private BlobServiceClient createClient(String accountName) {
		return AzureCredentialsProviderChain.getInstance().createBlobServiceClient(accountName);
	}

	@Override
	public void visitPath(ACloudPath<?, ?> cloudPath,
			ParquetParser parser,
			IParquetFieldParsers parsers,
			IStoreToParquetMapping mappingContent) {
		final AzurePath azurePath = (AzurePath) cloudPath;
		final Function<ICloudEntityPath<BlobClientBase>, AConcurrentlyFetchingChannel<BlobClientBase>> factory =
				path -> new AzureBlobChannel(path,CloudParquetHelper.getCloudConfig(),CloudParquetHelper.getExecutorService());
		if (cloudPath.isDirectory()) {
			parser.parse(azurePath.toCloudDirectory(),
					factory, parsers, mappingContent);
		} else {
			parser.parseInOneThread(azurePath.toEntityPath(),
					factory, parsers, mappingContent);
		}
	}

	@Override
	public String getKey() {
		return KEY;
	}

	@Override
	public CloudCsvTopicFactory<BlobClientBase> createCsvTopicFactory() {
		return new AzureCloudCsvTopicFactory();
	}

	@Override
	public Optional<AzurePath> parsePath(String fullPath, String pattern, Map<String, Object> config) {
		return AzurePath.parsePath(fullPath, INSTANCE::createClient, pattern, deserializeConfig(config));
	}

	private static AzureKeyPairConfig deserializeConfig(Map<String, Object> config) {
		if (config == null) {
			return null;
		}
		return JacksonSerializer.getObjectMapper().convertValue(config, AzureKeyPairConfig.class);
	}

}
