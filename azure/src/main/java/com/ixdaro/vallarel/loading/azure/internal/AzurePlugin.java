/*
 * Connects Azure Blob Storage to the cloud loading framework: init looks up the registered
 * AzurePlugin and registers it with DataTablesRegistry, and uninstall removes it again by key.
 * parsePath turns the raw config map into an AzureKeyPairConfig and hands AzurePath a function
 * that builds a client for each account name through the shared credentials chain.
 * createCsvTopicFactory and createChannelFactory build a new factory on every call.
 */
package com.ixdaro.vallarel.loading.azure.internal;

import com.ixdaro.vallarel.application.internal.loading.cloud.CloudCsvTopicFactory;
import com.ixdaro.vallarel.application.internal.loading.cloud.CloudPlugin;
import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.application.private_.loading.DataTablesRegistry;
import com.ixdaro.vallarel.loading.azure.private_.auth.AzureCredentialsProviderChain;
import com.ixdaro.vallarel.loading.azure.private_.config.AzureKeyPairConfig;
import com.ixdaro.vallarel.loading.azure.private_.impl.AzureCloudCsvTopicFactory;
import com.ixdaro.vallarel.loading.azure.private_.impl.AzurePath;
import com.ixdaro.cloud.azure.api.AzureBlobChannelFactory;
import com.ixdaro.cloud.azure.api.storage.entity.IAzureEntity;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntityChannelFactory;
import com.ixdaro.tech.serialization.jackson.internal.JacksonSerializer;
import com.azure.storage.blob.BlobServiceClient;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

/**
 * Plugin for the {@code Azure} data source.
 *
 */
public final class AzurePlugin implements CloudPlugin<IAzureEntity, BlobServiceClient> {

  private static final String NAME = "Azure";
  public static final String PLUGIN_KEY = "Azure";

  /** Initializes the plugin. */
  public static void init() {
    // Plugin.get(PLUGIN_KEY) must return an AzurePlugin, or the cast throws a ClassCastException
    // before anything is registered.
    getInstance().install();
  }

  private BlobServiceClient createClient(final String accountName) {
    // The chain returns null when no provider succeeds, and AzurePath.parsePath then falls back to
    // an anonymous client for the account endpoint.
    return AzureCredentialsProviderChain.getInstance().createBlobServiceClient(accountName);
  }

  private static AzurePlugin getInstance() {
    return (AzurePlugin) Plugin.get(PLUGIN_KEY);
  }

  @Override
  public void install() {
    DataTablesRegistry.registerCloudPlugin(this);
  }

  @Override
  public void uninstall() {
    DataTablesRegistry.unregisterCloudPlugin(key());
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String key() {
    return PLUGIN_KEY;
  }

  @Override
  public CloudCsvTopicFactory<IAzureEntity> createCsvTopicFactory() {
    return new AzureCloudCsvTopicFactory();
  }

  @Override
  public Optional<AzurePath> parsePath(
      String fullPath, String pattern, Map<String, Object> config) {
    // The lambda uses getInstance() rather than this, so clients always come from the registered
    // plugin instance.
    return AzurePath.parsePath(
        fullPath, (accountName) -> getInstance().createClient(accountName), pattern, deserializeConfig(config));
  }

  @Override
  public ICloudEntityChannelFactory<IAzureEntity> createChannelFactory(
      CloudFetchingConfig cloudConfig, ExecutorService executorService) {
    return new AzureBlobChannelFactory(cloudConfig, executorService);
  }
  
  private static AzureKeyPairConfig deserializeConfig(final Map<String, Object> config) {
	// A null config leads to a null AzureKeyPairConfig, which AzurePath treats as plain,
	// unencrypted blobs.
	if (config == null) {
		return null;
	} else {
		// Jackson maps the map entries onto the fields of AzureKeyPairConfig, and throws
		// IllegalArgumentException when a value cannot be converted.
		return JacksonSerializer.getObjectMapper().convertValue(config, AzureKeyPairConfig.class);
	}
  }
}
