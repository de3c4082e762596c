// Stand-in for the platform's registry (stubs/, see README).
package com.ixdaro.tech.core.api.registry;

/** A value of a plugin, found in the {@link Registry} by its key. */
public interface IPluginValue {

	String key();
}
