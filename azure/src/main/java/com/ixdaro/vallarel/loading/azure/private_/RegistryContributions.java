/*
 * Contributes AzurePlugin to the registry as an implementation of Plugin, pairing the interface
 * with the concrete class.
 */
package com.ixdaro.vallarel.loading.azure.private_;

import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.loading.azure.internal.AzurePlugin;
import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;

import java.util.Set;

/**
 * Provides the registry elements contributed by the Azure plugin.
 *
 */
public class RegistryContributions implements IRegistryContributor {

  @Override
  public Set<IPluginValueContribution> getPluginValueContributions() {
    // Set.of gives an immutable set holding this single contribution.
    return Set.of(new PluginValueContribution(Plugin.class, AzurePlugin.class));
  }
}
