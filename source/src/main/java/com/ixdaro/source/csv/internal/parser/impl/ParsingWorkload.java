/*
 * Collects pairs of a message channel and the data providers to parse on it, and replays them to a
 * procedure in the order they were added. Each addWorkLoad call appends one ChannelWorkload;
 * forEachChannel walks that list and stops as soon as the procedure returns false; toString lists
 * the full name of every file across all channels.
 */
package com.ixdaro.source.csv.internal.parser.impl;

import com.ixdaro.source.common.api.IMessageChannel;
import com.ixdaro.source.csv.api.ICsvDataProvider;
import com.ixdaro.source.csv.api.IFileInfo;
import com.ixdaro.source.csv.api.ILineReader;
import com.ixdaro.source.csv.api.IParsingWorkload;

import java.util.ArrayList;
import java.util.List;

public class ParsingWorkload<I> implements IParsingWorkload<I> {

    /**
     * Holds one channel with the file list passed to addWorkLoad, keeping a reference to that list
     * rather than a copy.
     */
    protected static class ChannelWorkload<I> {
        private final IMessageChannel<IFileInfo<I>, ILineReader> channel;

        private final List<? extends ICsvDataProvider<I>> files;

        public ChannelWorkload(
            IMessageChannel<IFileInfo<I>, ILineReader> channel,
            List<? extends ICsvDataProvider<I>> files
        ) {
            this.channel = channel;
            this.files = files;
        }
    }


    /**
     * Duplicates are kept, so adding the same channel twice makes forEachChannel visit it twice.
     */
    protected final List<ChannelWorkload<I>> channelWorkloads = new ArrayList<>();

    @Override
    public <T extends ICsvDataProvider<I>> void addWorkLoad(
        IMessageChannel<IFileInfo<I>, ILineReader> channel, List<T> toProcess) {
        final ChannelWorkload<I> workload = new ChannelWorkload<>(channel, toProcess);
        channelWorkloads.add(workload);
    }

    @Override
    public void forEachChannel(IChannelProcedure<I> procedure) {
        for (ChannelWorkload<I> channelWorkload : channelWorkloads) {
            // A false return ends the whole walk, so every later channel is skipped.
            if (!procedure.process(channelWorkload.channel, channelWorkload.files)) {
                return;
            }
        }
    }

    protected String getFilesFullNames() {
        final StringBuilder b = new StringBuilder();
        for (ChannelWorkload<I> channelWorkload : channelWorkloads) {
            for (ICsvDataProvider<I> dataProvider : channelWorkload.files) {
                b.append(dataProvider.getFileInfo().getFullName());
                b.append(", ");
            }
        }
        // Removes the trailing ", " left after the last name, e.g. files a and b give "a, b"; with
        // no files the builder stays empty.
        if (b.length() > 2) {
            b.setLength(b.length() - 2);
        }
        return b.toString();
    }

    @Override
    public String toString() {
        return "Parsing workload for files " + getFilesFullNames();
    }
}
