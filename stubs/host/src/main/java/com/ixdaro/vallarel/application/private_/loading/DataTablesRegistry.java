// Stand-in for the host application's registry of cloud plug-ins (stubs/host, see README).
package com.ixdaro.vallarel.application.private_.loading;

import com.ixdaro.vallarel.application.internal.loading.cloud.CloudPlugin;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The cloud plug-ins installed in the host application, by key. */
public final class DataTablesRegistry {

	private static final Map<String, CloudPlugin<?, ?>> CLOUD_PLUGINS = new ConcurrentHashMap<>();

	private DataTablesRegistry() {}

	public static void registerCloudPlugin(CloudPlugin<?, ?> plugin) {
		CLOUD_PLUGINS.put(plugin.key(), plugin);
	}

	public static void unregisterCloudPlugin(String key) {
		CLOUD_PLUGINS.remove(key);
	}

	public static Collection<CloudPlugin<?, ?>> getCloudPlugins() {
		return List.copyOf(CLOUD_PLUGINS.values());
	}
}
