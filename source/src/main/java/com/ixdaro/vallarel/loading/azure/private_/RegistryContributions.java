/*
 * Declares AzurePlugin as a contributed implementation of Plugin, which lets the registry find it
 * later under its plugin key.
 */
package com.ixdaro.vallarel.loading.azure.private_;

import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.loading.azure.internal.AzurePlugin;
import com.ixdaro.tech.core.internal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.internal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;

import java.util.Set;

/** Will contribute the plugin to registries for later use. */
public class RegistryContributions implements IRegistryContributor {
  @Override
  public Set<IPluginValueContribution> getPluginValueContributions() {
    // The returned set is immutable and holds exactly one contribution.
    return Set.of(new PluginValueContribution(Plugin.class, AzurePlugin.class));
  }
}
