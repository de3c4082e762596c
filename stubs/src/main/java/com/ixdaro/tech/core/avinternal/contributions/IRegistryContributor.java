// Stand-in for the platform's registry contributions (stubs/, see README).
package com.ixdaro.tech.core.avinternal.contributions;

import java.util.Set;

/** Contributes plugin values to the registry; listed in META-INF/services to be found. */
public interface IRegistryContributor {

	Set<IPluginValueContribution> getPluginValueContributions();
}
