package com.ixdaro.cloud.common.api.source.csv;

import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.source.csv.api.ICsvDataProvider;

/**
 * Creates {@link ICsvDataProvider} producing data parsed from an underlying cloud entity.
 *
 * @param <EntityT> type of the underlying entity
 */
public interface ICloudCsvDataProviderFactory<EntityT extends ICloudEntity> extends AutoCloseable {
	/**
	 * @param path identifier of the entity
	 * @return a {@link ICsvDataProvider} that produces the data from the given entity in the cloud
	 */
	public ICsvDataProvider<ICloudEntityPath<EntityT>> create(ICloudEntityPath<EntityT> path);
}
