/*
 * Feeds a CSV topic from one fixed cloud object; the regex pattern of ACloudCSVTopic is never
 * applied here.
 */
package com.ixdaro.cloud.source.csv.impl;

import com.ixdaro.cloud.entity.ICloudEntityPath;
import com.ixdaro.cloud.source.csv.ICloudCsvDataProviderFactory;
import com.selsaren.msg.csv.ICSVParserConfiguration;

import java.util.Collections;
import java.util.Set;

public class CloudEntityCSVTopic<E> extends ACloudCSVTopic<E> {
    protected final ICloudEntityPath<E> path;

    /**
     * Uses the short parent constructor, which sets no regex and a polling delay of 0.
     */
    public CloudEntityCSVTopic(final String topic, final ICSVParserConfiguration configuration, final ICloudCsvDataProviderFactory<E> providerFactory, final ICloudEntityPath<E> path) {
        super(topic, configuration, providerFactory);
        this.path = path;
    }

    public CloudEntityCSVTopic(final String topic, final ICSVParserConfiguration configuration, final ICloudCsvDataProviderFactory<E> providerFactory, final ICloudEntityPath<E> path, final int pollingDelayInMs) {
        super(topic, configuration, providerFactory, null, pollingDelayInMs);
        this.path = path;
    }

    /**
     * Checks existence on each call, so the topic has no resource until the object appears, and
     * then exactly this one path.
     */
    @Override
    protected Set<ICloudEntityPath<E>> initialState() {
        if (!path.exists()) {
            return Collections.emptySet();
        }
        return Collections.singleton(this.path);
    }
}
