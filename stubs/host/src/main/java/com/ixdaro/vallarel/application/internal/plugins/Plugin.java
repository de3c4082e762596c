// Stand-in for the host application's plug-ins (stubs/host, see README).
package com.ixdaro.vallarel.application.internal.plugins;

import com.ixdaro.tech.core.api.registry.IPluginValue;
import com.ixdaro.tech.core.api.registry.Registry;

/** A plug-in of the host application, contributed to the registry by its module's RegistryContributions. */
public interface Plugin extends IPluginValue {

	/** @return the plug-in of that key, null if none */
	static Plugin get(String key) {
		return Registry.getPluginValue(Plugin.class, key);
	}

	String getName();

	void install();

	void uninstall();
}
