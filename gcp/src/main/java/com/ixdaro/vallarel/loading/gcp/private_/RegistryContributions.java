/*
 * Contributes GcpPlugin to the plugin registry as an implementation of Plugin, the type under
 * which GcpPlugin later looks itself up by its key.
 */
package com.ixdaro.vallarel.loading.gcp.private_;

import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.loading.gcp.internal.GcpPlugin;
import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;

import java.util.Set;

/** Registry contribution class for the Google Cloud plugin. */
public class RegistryContributions implements IRegistryContributor {

  @Override
  public Set<IPluginValueContribution> getPluginValueContributions() {
    // Set.of yields an unmodifiable set holding this single contribution.
    return Set.of(new PluginValueContribution(Plugin.class, GcpPlugin.class));
  }
}
