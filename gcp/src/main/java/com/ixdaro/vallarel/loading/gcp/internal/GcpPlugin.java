/*
 * Registers Google Cloud Storage as a cloud source plugin and supplies what the loading layer
 * needs from it: a CSV topic factory, path parsing and a channel factory for entity paths. The
 * working instance comes from the plugin registry by key, and install and uninstall add it to or
 * remove it from the data tables registry. The Storage client is created lazily through a supplier
 * during path parsing and then reused by that instance.
 */
package com.ixdaro.vallarel.loading.gcp.internal;

import com.ixdaro.vallarel.application.internal.loading.cloud.CloudCsvTopicFactory;
import com.ixdaro.vallarel.application.internal.loading.cloud.CloudPlugin;
import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.application.private_.loading.DataTablesRegistry;
import com.ixdaro.vallarel.loading.gcp.private_.impl.GoogleCloudCsvTopicFactory;
import com.ixdaro.vallarel.loading.gcp.private_.impl.GooglePath;
import com.ixdaro.vallarel.loading.gcp.private_.impl.GoogleStorageProvider;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.internal.fetch.impl.AConcurrentlyFetchingChannel;
import com.ixdaro.cloud.google.api.storage.GoogleEntity;
import com.ixdaro.cloud.google.internal.GoogleBlobChannel;
import com.google.cloud.storage.Storage;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

/** Google Cloud CSV Plugin. */
public final class GcpPlugin implements CloudPlugin<GoogleEntity, Storage> {

  private static final String NAME = "Google Cloud Platform";

  /** Key of the Google plugin. */
  public static final String PLUGIN_KEY = "GCP";

  /**
   * Null until the first createClient call; from then on it holds the one client this instance
   * reuses.
   */
  private Storage googleClient = null;

  /** Init the Google Cloud Plugin. */
  public static void init() {
    // Installs the instance the registry holds for the GCP key rather than a new one, so that
    // instance owns the cached client.
    getInstance().install();
  }

  /**
   * Get the plugin instance.
   *
   * @return the Google Cloud Plugin
   */
  private static GcpPlugin getInstance() {
    // The cast expects the registry to hold a GcpPlugin under this key; anything else throws
    // ClassCastException.
    return (GcpPlugin) Plugin.get(PLUGIN_KEY);
  }

  private Storage createClient() {
    if (googleClient == null) {
      googleClient = GoogleStorageProvider.getService();
    }

    return googleClient;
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
  public CloudCsvTopicFactory<GoogleEntity> createCsvTopicFactory() {
    return new GoogleCloudCsvTopicFactory();
  }

  @Override
  public Optional<GooglePath> parsePath(
      String fullPath, String pattern, Map<String, Object> config) {
    // The client is passed as a supplier that goes through the registered instance, so it is
    // created only when the supplier is called.
    return GooglePath.parsePath(fullPath, () -> getInstance().createClient(), pattern);
  }

  @Override
  public Function<ICloudEntityPath<GoogleEntity>, AConcurrentlyFetchingChannel<GoogleEntity>>
      createChannelFactory(CloudFetchingConfig cloudConfig, ExecutorService executorService) {
    // Each entity path gets its own channel, while the config and executor are shared by every
    // channel from this factory.
    return googleEntityPath -> new GoogleBlobChannel(googleEntityPath, cloudConfig, executorService);
  }
}
