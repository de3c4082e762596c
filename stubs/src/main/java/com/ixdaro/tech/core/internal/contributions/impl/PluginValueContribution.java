// Stand-in for the platform's registry contributions (stubs/, see README).
package com.ixdaro.tech.core.internal.contributions.impl;

import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;

public class PluginValueContribution implements IPluginValueContribution {

	private final Class<?> pluginType;
	private final Class<?> valueClass;

	public PluginValueContribution(Class<?> pluginType, Class<?> valueClass) {
		this.pluginType = pluginType;
		this.valueClass = valueClass;
	}

	@Override
	public Class<?> getPluginType() {
		return pluginType;
	}

	@Override
	public Class<?> getValueClass() {
		return valueClass;
	}
}
