/*
 * Builds CSV topics over Google Storage data from a generic cloud path, either for one object or
 * for a whole directory with a regex. Every topic built by one factory instance shares the same
 * data provider factory, and the key returned ties this factory to the GCP plugin key.
 */
package io.vallarel.loading.gcp.impl;

import com.ixdaro.cloud.fetch.impl.CloudFetchingConfig;
import com.ixdaro.cloud.google.storage.entity.impl.GoogleCloudDirectory;
import com.ixdaro.cloud.google.storage.entity.impl.GoogleEntityPath;
import com.ixdaro.cloud.msg.csv.impl.GoogleCsvDataProviderFactory;
import com.ixdaro.cloud.source.csv.impl.CloudDirectoryCSVTopic;
import com.ixdaro.cloud.source.csv.impl.CloudEntityCSVTopic;
import com.google.cloud.storage.Blob;
import com.selsaren.msg.csv.ICSVParserConfiguration;

import io.vallarel.loading.cloud.ACloudPath;
import io.vallarel.loading.cloud.CloudCsvTopicFactory;
import io.vallarel.loading.gcp.GcpPlugin;

public class GoogleCloudCsvTopicFactory implements CloudCsvTopicFactory<Blob> {

	/**
	 * Created once per factory instance and passed to every topic that instance creates.
	 */
	protected final GoogleCsvDataProviderFactory googleCsvDataProviderFactory =
			new GoogleCsvDataProviderFactory(new CloudFetchingConfig(10));

	@Override
	public String getKey() {
		return GcpPlugin.KEY;
	}

	@Override
	public CloudEntityCSVTopic<Blob> createTopic(String topic, ICSVParserConfiguration parserConf, int pollingDelayInMs, ACloudPath<?,?> cloudPath) {
		// The path must come from the Google plugin, because the cast throws ClassCastException
		// for any other entity path type.
		return new CloudEntityCSVTopic<>(topic, parserConf, googleCsvDataProviderFactory, (GoogleEntityPath) cloudPath.toEntityPath(), pollingDelayInMs);
	}

	@Override
	public CloudDirectoryCSVTopic<Blob> createDirectoryTopic(String topic, ICSVParserConfiguration parserConf, int pollingDelayInMs, ACloudPath<?,?> cloudPath, String regex) {
		// The same cast rule applies to toCloudDirectory, and the regex is passed on unchanged.
		return new CloudDirectoryCSVTopic<>(topic, parserConf, googleCsvDataProviderFactory, (GoogleCloudDirectory) cloudPath.toCloudDirectory(), regex, pollingDelayInMs);
	}
}
