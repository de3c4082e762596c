/*
 * Feeds a CSV topic from every object under a cloud directory, optionally narrowed by the regex
 * kept in ACloudCSVTopic.
 */
package com.ixdaro.cloud.source.csv.impl;

import com.ixdaro.cloud.entity.ICloudDirectory;
import com.ixdaro.cloud.entity.ICloudEntityPath;
import com.ixdaro.cloud.source.csv.ICloudCsvDataProviderFactory;
import com.selsaren.msg.csv.ICSVParserConfiguration;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class CloudDirectoryCSVTopic<E> extends ACloudCSVTopic<E> {

    protected final ICloudDirectory<E> directory;

    public CloudDirectoryCSVTopic(final String topic, final ICSVParserConfiguration configuration, final ICloudCsvDataProviderFactory<E> providerFactory, final ICloudDirectory<E> directory, final String regex) {
        this(topic, configuration, providerFactory, directory, regex, -1);
    }

    public CloudDirectoryCSVTopic(final String topic, final ICSVParserConfiguration configuration, final ICloudCsvDataProviderFactory<E> providerFactory, final ICloudDirectory<E> directory, final String regex, final int pollingDelayInMs) {
        super(topic, configuration, providerFactory, regex, pollingDelayInMs);
        this.directory = directory;
    }

    /**
     * Lists the directory recursively on each call and reads the pattern at that time, so a
     * pattern set later through setPattern applies. The regex must match the whole object name:
     * with ".*\\.csv", "in/a.csv" is kept and "in/a.csv.bak" is dropped. A null pattern keeps
     * every listed object.
     */
    @Override
    protected Set<ICloudEntityPath<E>> initialState() {
        final List<ICloudEntityPath<E>> paths = this.directory.listEntities(true);
        if (paths.isEmpty()) {
            return Collections.emptySet();
        }
        if (null == this.pattern) {
            return new HashSet<>(paths);
        }
        return paths.stream().filter(path -> this.pattern.matcher(path.getName()).matches()).collect(Collectors.toSet());

    }
}
