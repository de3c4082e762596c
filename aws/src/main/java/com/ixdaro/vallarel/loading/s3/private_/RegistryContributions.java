/*
 * Contributes AwsPlugin to the registry as a value for the Plugin extension type, which
 * AwsPlugin.getInstance then reaches through Plugin.get.
 */
package com.ixdaro.vallarel.loading.s3.private_;

import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.loading.s3.internal.AwsPlugin;
import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;

import java.util.Set;

public class RegistryContributions implements IRegistryContributor {
    /**
     * The set holds one contribution that pairs the extension type with its implementation.
     */
    public Set<IPluginValueContribution> getPluginValueContributions() {
        return Set.of(new PluginValueContribution(
            Plugin.class,
            AwsPlugin.class
        ));
    }
}
