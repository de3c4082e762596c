package com.ixdaro.source.csv.internal.parser.impl;

import com.ixdaro.source.csv.api.ICsvDataProvider;
import com.ixdaro.source.csv.api.ICsvTopic;
import com.ixdaro.source.csv.api.IFileEvent;

import java.util.Collection;

/**
 * Event describing the files created, modified and deleted on a topic.
 *
 * @param <ProviderT> the type of representation of files
 * @param <IdT>       the type of identifier for the indexed files
 */
public class FileEvent<IdT, ProviderT extends ICsvDataProvider<IdT>> implements IFileEvent<IdT> {

    /** {@link ICsvTopic} on which this event happened. */
    protected final ICsvTopic<IdT> topic;

    /** List of added files. */
    protected final Collection<? extends ProviderT> created;

    /** List of modified files. */
    protected final Collection<? extends ProviderT> modified;

    /** List of deleted files. */
    protected final Collection<? extends ProviderT> deleted;

    /**
     * Constructor.
     *
     * @param topic   {@link ICsvTopic} on which this event happened
     * @param created newly detected files
     * @param modified modified files
     * @param deleted deleted files
     */
    public FileEvent(
            final ICsvTopic<IdT> topic,
            final Collection<? extends ProviderT> created,
            final Collection<? extends ProviderT> modified,
            final Collection<? extends ProviderT> deleted) {
        // The three collections are kept as passed, without copying, so later changes made by the
        // caller show through the accessors.
        this.topic = topic;
        this.created = created;
        this.modified = modified;
        this.deleted = deleted;
    }

    @Override
    public Collection<? extends ProviderT> created() {
        return this.created;
    }

    @Override
    public Collection<? extends ProviderT> modified() {
        return this.modified;
    }

    @Override
    public Collection<? extends ProviderT> deleted() {
        return this.deleted;
    }

    @Override
    public ICsvTopic<IdT> getTopic() {
        return topic;
    }

    @Override
    public String toString() {
        // Needs a non-null topic; the collections are printed through their own toString.
        return getClass().getSimpleName()
                + " (topic=" + this.topic.getName()
                + ",created=" + this.created
                + ", modified=" + this.modified
                + ", deleted=" + this.deleted
                + ")";
    }
}
