/*
 * Plugs Azure into the data-loading registry: install registers this object with
 * DataTablesRegistry and uninstall removes it again by its key. Once registered, it supplies the
 * Azure CSV topic factory, turns path strings into AzurePath objects that build a
 * BlobServiceClient per account name on demand, and builds a factory giving each entity path its
 * own AzureBlobChannel. It keeps no mutable state, so one instance can serve every call.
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
import com.ixdaro.cloud.azure.api.storage.entity.IAzureEntity;
import com.ixdaro.cloud.azure.internal.AzureBlobChannel;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.internal.fetch.impl.AConcurrentlyFetchingChannel;
import com.ixdaro.tech.serialization.jackson.internal.JacksonSerializer;
import com.azure.storage.blob.BlobServiceClient;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

/** The plugin to handle <a href="https://azure.microsoft.com">Azure</a> loading. */
public final class AzurePlugin implements CloudPlugin<IAzureEntity, BlobServiceClient> {
  /**
   * NAME and PLUGIN_KEY hold the same text but are separate constants: getName returns NAME while
   * key, install and uninstall go by PLUGIN_KEY, so changing one leaves the other untouched.
   */
  private static final String NAME = "Azure";

  /** Plugin key. */
  public static final String PLUGIN_KEY = "Azure";

  /** Initializes the plugin, doing all the necessary registrations. */
  public static void init() {
    // init installs the instance that Plugin.get returns for PLUGIN_KEY rather than a new object,
    // so registration uses the same plugin instance that parsePath later looks up.
    getInstance().install();
  }

  private BlobServiceClient createClient(final String accountName) {
    // Nothing is cached here, so each call asks the credentials chain for a fresh client for the
    // given account name.
    return AzureCredentialsProviderChain.getInstance().createBlobServiceClient(accountName);
  }

  private static AzurePlugin getInstance() {
    return Plugin.get(PLUGIN_KEY);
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
      final String fullPath, final String pattern, final Map<String, Object> config) {
    // The client factory is passed as a lambda, so a client is only built when AzurePath needs one
    // for a parsed account name; the lambda goes through getInstance rather than this.
    return AzurePath.parsePath(
        fullPath,
        accountName -> getInstance().createClient(accountName),
        pattern,
        deserializeConfig(config));
  }

  @Override
  public Function<ICloudEntityPath<IAzureEntity>, AConcurrentlyFetchingChannel<IAzureEntity>>
      createChannelFactory(
          final CloudFetchingConfig cloudConfig, final ExecutorService executorService) {
    // Each path gets its own channel, but every channel from this factory shares the same fetching
    // config and executor service.
    return path -> new AzureBlobChannel(path, cloudConfig, executorService);
  }

  private static AzureKeyPairConfig deserializeConfig(final Map<String, Object> config) {
    // A null map gives a null key-pair config rather than an empty one, and AzurePath.parsePath
    // receives that null as is.
    if (config == null) {
      return null;
    }
    return JacksonSerializer.getObjectMapper().convertValue(config, AzureKeyPairConfig.class);
  }
}
