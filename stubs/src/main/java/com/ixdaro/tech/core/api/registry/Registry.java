// Stand-in for the platform's registry (stubs/, see README).
package com.ixdaro.tech.core.api.registry;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Plugin values by plugin type and key, contributed by the {@link IRegistryContributor}s that
 * {@link ServiceLoader} finds on the class path.
 */
public final class Registry {

	private static Map<Class<?>, Map<String, Object>> values;

	private Registry() {}

	/** A plugin: its values by key. */
	@FunctionalInterface
	public interface IPlugin<T> {
		T valueOf(String key);
	}

	public static <T> IPlugin<T> getPlugin(Class<T> type) {
		return key -> getPluginValue(type, key);
	}

	public static <T> T getPluginValue(Class<T> type, String key) {
		return type.cast(load().getOrDefault(type, Map.of()).get(key));
	}

	private static synchronized Map<Class<?>, Map<String, Object>> load() {
		if (values == null) {
			final Map<Class<?>, Map<String, Object>> loaded = new HashMap<>();
			for (IRegistryContributor contributor : ServiceLoader.load(IRegistryContributor.class)) {
				for (IPluginValueContribution contribution : contributor.getPluginValueContributions()) {
					final IPluginValue value;
					try {
						value = (IPluginValue) contribution.getValueClass().getDeclaredConstructor().newInstance();
					} catch (ReflectiveOperationException e) {
						throw new IxdaRoRuntimeException("Cannot create plugin value " + contribution.getValueClass(), e);
					}
					loaded.computeIfAbsent(contribution.getPluginType(), k -> new HashMap<>()).put(value.key(), value);
				}
			}
			values = loaded;
		}
		return values;
	}
}
