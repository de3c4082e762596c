// Stand-in for the platform's registry contributions (stubs/, see README).
package com.ixdaro.tech.core.avinternal.contributions;

/** A class whose instance is a value of a plugin type. */
public interface IPluginValueContribution {

	Class<?> getPluginType();

	Class<?> getValueClass();
}
