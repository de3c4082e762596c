package com.ixdaro.cloud.source.csv;

import com.ixdaro.cloud.entity.ICloudEntityPath;
import com.selsaren.msg.csv.ICsvDataProvider;

/**
 * Creates a {@link com.selsaren.msg.csv.ICsvDataProvider} to read cloud resources under a specific
 * {@link ICloudEntityPath}.
 *
 */
public interface ICloudCsvDataProviderFactory<E> {

	/**
	 * Creates a {@link com.selsaren.msg.csv.ICsvDataProvider} for the specified {@link ICloudEntityPath path}.
	 *
	 * @param path the path to the cloud resource to read
	 * @return a {@link com.selsaren.msg.csv.ICsvDataProvider} to read from the cloud resource
	 */
    ICsvDataProvider<ICloudEntityPath<E>> create(ICloudEntityPath<E> path);
}
