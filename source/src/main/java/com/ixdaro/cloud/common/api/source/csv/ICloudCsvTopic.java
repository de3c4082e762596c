package com.ixdaro.cloud.common.api.source.csv;

import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.source.csv.api.ICsvTopic;

import java.util.regex.Pattern;

/**
 * Specialized {@link ICsvTopic} for reading files in a cloud environment.
 *
 */
@Deprecated(since = "6.1.1", forRemoval = true)
public interface ICloudCsvTopic<EntityT extends ICloudEntity> extends ICsvTopic<ICloudEntityPath<EntityT>> {

	/**
	 * Use a {@link java.util.regex.Pattern} to filter the cloud entities in the directory
	 * to be watched. If <code>null</code>, then no filter is applied.
	 *
	 * @param pattern the pattern
	 *
	 * @deprecated {@link ICloudDirectoryWatcher} will keep track internally of the
	 * filter to create a topic containing only the files that matched the filter at the moment of the
	 * topic creation in {@link ICloudCsvSourceService#watchDirectory(ICloudDirectory, Pattern)}.
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public void setPattern(Pattern pattern);

}
