package com.ixdaro.source.csv.internal.parser.impl;

import com.ixdaro.source.csv.api.ICsvParserConfiguration;
import com.ixdaro.source.csv.api.IFileInfo;
import com.ixdaro.source.csv.api.ILineReader;
import com.ixdaro.source.csv.api.report.ICsvFileParsingReport;
import com.ixdaro.source.csv.internal.reporting.CsvFileParsingReport;
import com.ixdaro.source.csv.internal.util.CharArraySubSequence;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.format.IParser;
import com.ixdaro.tech.core.internal.format.impl.DoubleParser;
import com.ixdaro.tech.core.internal.format.impl.FloatParser;
import com.ixdaro.tech.core.internal.format.impl.ShortParser;

import gnu.trove.list.array.TIntArrayList;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Standard implementation of {@link ILineReader}.
 * <p>
 * Line are represented as an array of char
 * <p>
 * This class is not thread safe. It is not intended to be used by different threads.
 * <p>
 * This class is reusable to parse multiple lines.
 * <p>
 * See {@link #reset(IFileInfo, char[])} method to prepare this class
 * to read new content.
 */
public class LineReader implements ILineReader {

    /** String that replace the empty string to avoid object creation. */
    protected static final String EMPTY_FIELD = "";

    /** CSV parser configuration. */
    protected final ICsvParserConfiguration cfg;

    /** Fields already read. */
    protected final String[] readFields;

    /** String views to read a line. */
    protected final StringView[] views;

    /** File currently read by this LineReader. */
    protected IFileInfo<?> fileInfo;

    /** Content to read. */
    protected char[] underlying;

    /** The field indices. */
    protected int[] fieldIndices;

    /** Index of the current line being read. */
    protected long lineIndex = -1;

    /** Parsing report where the reader will deposit its anomalies if necessary. */
    protected CsvFileParsingReport report;

    /**
     * Edits configurable behaviours.
     *
     * @param cfg CSV parser configuration
     */
    public LineReader(final ICsvParserConfiguration cfg) {
        this.cfg = cfg;

        // One view per column is allocated once and reused for every line, so reading a line
        // creates no views.
        final int columnCount = cfg.getColumnCount();
        this.readFields = new String[columnCount];
        this.views = new StringView[columnCount];
        for (int c = 0; c < columnCount; c++) {
            // Built with length 0, so the hash computation never touches underlying, which is
            // still null here.
            this.views[c] = new StringView(0, 0);
        }
    }

    /**
     * See {@link #reset(IFileInfo, char[])} and {@link #setLineData(long, int[])}.
     * @param fileInfo the file data provider
     * @param underlying content to read
     * @param report the parsing report for the current file
     */
    public void reset(final IFileInfo<?> fileInfo, final char[] underlying, final CsvFileParsingReport report) {
        this.fileInfo = fileInfo;
        this.underlying = underlying;
        // fieldIndices is cleared, so setLineData must be called before any field is read.
        this.fieldIndices = null;
        this.report = report;
        // Strings cached for the previous content are dropped.
        Arrays.fill(this.readFields, null);
    }

    /**
     * Resets this reader to read the given content, without parsing report.
     * @param fileInfo the file data provider
     * @param underlying content to read
     */
    public void reset(final IFileInfo<?> fileInfo, final char[] underlying) {
        reset(fileInfo, underlying, null);
    }

    /**
     * Resets this line manager to read a new line.
     * @param lineIndex index of the line to read
     * @param fieldIndexes field indexes
     */
    public void setLineData(final long lineIndex, final int[] fieldIndexes) {
        this.lineIndex = lineIndex;
        this.fieldIndices = fieldIndexes;
        // Every view is marked dirty, so its bounds are recomputed from the new indices on first
        // access rather than eagerly for every column.
        Arrays.fill(this.readFields, null);
        for (final StringView view : views) {
            view.dirty = true;
        }
    }

    /**
     * Assigns to the String view of the specified field the removal characters information.
     *
     * @param index the index of the field concerned
     * @param removalCharsIdx the indexes of the characters around which some characters where
     *                        removed, in packets of 2
     */
    public void setRemovalChars(final int index, TIntArrayList removalCharsIdx) {
        this.views[index].removalIdxs = removalCharsIdx;
    }

    /**
     * @return the CSV parser configuration
     */
    public ICsvParserConfiguration getParserConfiguration() {
        return cfg;
    }

    @Override
    public IFileInfo<?> getCurrentFile() {
        return fileInfo;
    }

    @Override
    public int getColumnCount() {
        return readFields.length;
    }

    @Override
    public int getLength(final int columnIndex) {
        return getStringView(columnIndex).length();
    }

    @Override
    public long getLineIndex() {
        return lineIndex;
    }

    @Override
    public int getFieldPosition(final int fieldIndex) {
        // fieldIndices holds offsets in pairs: column c uses entries 2c and 2c+1, and the end is
        // exclusive. The result is relative to the first field's start. Example: {40, 45, 46, 50}
        // gives 6 for field 1.
        return fieldIndices[fieldIndex << 1] - fieldIndices[0];
    }

    /**
     * Returns the associated <code>StringView</code> instance reading a
     * CSV field using its index in the current line.
     *
     * @param columnIndex Field index
     * @return the string view to read the field
     */
    protected StringView getStringView(final int columnIndex) {
        final StringView view = views[columnIndex];
        if (view.dirty) {
            int from = fieldIndices[2 * columnIndex];
            int to = fieldIndices[2 * columnIndex + 1];

            // Trim as indices for String view are updated.
            while (from < to && underlying[from] <= ' ') {
                from++;
            }

            while (from < to && underlying[to - 1] <= ' ') {
                to--;
            }

            view.reset(from, to - from);
            view.dirty = false;
        }

        return view;
    }

    @Override
    public CharSequence readSequence(final int columnIndex) {
        // Once read has stored a String for the column, that String is returned; otherwise the
        // view is returned, which stays valid only until the next setLineData or reset.
        if (readFields[columnIndex] != null) {
            return readFields[columnIndex];
        } else {
            return getStringView(columnIndex);
        }
    }

    @Override
    public String read(final int columnIndex) {
        if (readFields[columnIndex] != null) {
            return readFields[columnIndex];
        }

        final StringView view = getStringView(columnIndex);
        if (view.isEmpty()) {
            // All empty fields share one constant instead of each creating a new String.
            readFields[columnIndex] = EMPTY_FIELD;
            return EMPTY_FIELD;
        }

        final String readResult = view.toString();
        readFields[columnIndex] = readResult;
        return readResult;
    }

    @Override
    public String[] readAll() {
        for (int i = 0; i < readFields.length; i++) {
            read(i);
        }

        // A copy is returned, so callers cannot alter the cache that read consults.
        return readFields.clone();
    }

    @Override
    public boolean equals(final int columnIndex, final String text) {
        final StringView view = getStringView(columnIndex);
        return view.isString(text);
    }

    @Override
    public String toString() {
        return Arrays.asList(readAll()).toString();
    }

    /**
     * Implementation of {@link CharSequence} and more on top of a
     * <code>char[]</code>.
     * <p>
     * This class is mutable.
     */
    protected class StringView implements CharSequence {

        /** Maximum length of a field for which the string cache is used. */
        static final int MAX_FIELD_LENGTH = 64;

        /** Is this {@link StringView} dirty. */
        boolean dirty = true;

        /** Offset in the underlying char array. */
        int offset;

        /** Length of the character sequence pointed by this StringView. */
        int count;

        /** Memoization of the hashcode. */
        int hash;

        /** Materialized value (by using toString) as a string. */
        String materialized = null;

        /** True if the cache is enabled for this StringView instance. */
        boolean cacheEnabled = true;

        /** Number of accesses to the cache. */
        int cacheAccesses = 0;

        /** Number of successful accesses to the cache. */
        int cacheHits = 0;

        /** The removal chars around which some characters were removed. */
        protected TIntArrayList removalIdxs;

        /** Cache of materialized value (by using toString) as a string. */
        final StringCache cache;

        /** A working string builder. */
        protected StringBuilder sb;

        /**
         * StringView cannot be instantiated directly.
         * NB: the offset is continuous and there is no extra chars for the line details.
         */
        StringView(final int offset, final int count) {
            this.offset = offset;
            this.count = count;
            this.hash = computeHashCode();
            this.cache = this.cacheEnabled ? new StringCache() : null;
            this.sb = new StringBuilder();
        }

        /**
         * Resets its offset and length.
         *
         * @param offset the new offset
         * @param length the new length
         */
        void reset(final int offset, final int length) {
            this.offset = offset;
            count = length;
            hash = computeHashCode();
            materialized = null;
            sb.setLength(0);
        }

        @Override
        public int length() {
            return count;
        }

        @Override
        public char charAt(final int index) {
            return underlying[offset + index];
        }

        @Override
        @Nonnull
        public String toString() {
            if (materialized == null) {
                // Fields longer than 64 chars bypass the cache.
                if (cacheEnabled && count <= MAX_FIELD_LENGTH && (removalIdxs == null || removalIdxs.isEmpty())) {
                    useCacheForMaterializedString();
                } else {
                    materialized = materializeString(underlying, offset, count, removalIdxs);
                }
            }

            return materialized;
        }

        /**
         * The cache is enabled for small fields. If the hit ratio is low,
         * the size of the cache become futile and we disable it.
         */
        private void useCacheForMaterializedString() {
            // The view itself is the lookup key, so HashMap calls its equals against the stored
            // String keys.
            materialized = cache.get(this);

            cacheAccesses++;

            if (materialized == null) {
                materialized = materializeString(underlying, offset, count, removalIdxs);
                cache.put(materialized, materialized);
            } else {
                cacheHits++;
            }

            // The hit ratio is checked only once, at exactly 100,000 accesses. Example: 69,999
            // hits gives 0.69999, below 0.7, so the cache is emptied and stays off for this view;
            // 70,000 hits keeps it on for good.
            if (cacheAccesses == 100_000) {
                final double hitRatio = (double) cacheHits / cacheAccesses;
                if (hitRatio < 0.7d) {
                    // Disable the cache if what we gain is really to small.
                    cacheEnabled = false;
                    cache.clear();
                }
            }
        }

        /** Builds a String of the right dimension. Default implementation is based on a StringBuilder. */
        protected String materializeString(final char[] underlying, final int offset, final int count, final TIntArrayList removalIdxs) {
            if (count < 0) {
                return EMPTY_FIELD;
            }

            // The builder is shared by this view and is emptied before each use.
            sb.setLength(0);
            sb.append(underlying, offset, count);
            if (removalIdxs != null) {
                int numRemovals = 0;
                // removalIdxs holds pairs, and only the first of each pair is used, as the index
                // in underlying of one char to drop. Each deletion shifts later chars left by one,
                // hence numRemovals. Example: offset 10 with pairs starting at 12 and 15 deletes
                // builder positions 2 and then 4.
                for (int i = 0; i < removalIdxs.size(); i+=2) {
                    sb = sb.deleteCharAt(removalIdxs.get(i) - numRemovals - offset);
                    numRemovals++;
                }
            }

            return sb.toString();
        }

        /** Hashcode computation. */
        int computeHashCode() {
            // This is the same formula as String.hashCode, so a view and a String with the same
            // chars hash alike; StringCache lookups by view depend on this and on equals accepting
            // any CharSequence.
            int h = 0;
            int off = offset;

            for (int i = 0; i < count; i++) {
                h = 31 * h + underlying[off++];
            }

            return h;
        }

        /** Memoized hashcode. */
        @Override
        public int hashCode() {
            return hash;
        }

        /**
         * Returns true if the specified string is equivalent to the current
         * StringView instance.
         *
         * @param value string to test
         * @return true if the string is equal to the current state of the view
         */
        public boolean isString(final CharSequence value) {
            int n = this.count;

            // Lengths are compared first, so chars are only checked when they match.
            if (n == value.length()) {
                int i = 0;
                int j = 0;
                while ((n--) != 0) {
                    if (charAt(i++) != value.charAt(j++)) {
                        return false;
                    }
                }

                return true;
            }

            return false;
        }

        @Override
        public boolean equals(final Object anObject) {
            if (anObject == null) {
                return false;
            }

            if (this == anObject) {
                return true;
            }

            if (anObject instanceof CharSequence) {
                final CharSequence anotherCharSequence = (CharSequence) anObject;

                int n = this.count;

                if (n == anotherCharSequence.length()) {

                    int i = 0;
                    int j = 0;
                    while ((n--) != 0) {
                        if (charAt(i++) != anotherCharSequence.charAt(j++)) {
                            return false;
                        }
                    }

                    return true;
                }
            }

            return false;
        }

        @Override
        @Nonnull
        public CharSequence subSequence(final int start, final int end) {
            return new CharArraySubSequence(offset + start, end - start, underlying);
        }
    }

    @Override
    public Integer parseInteger(final int columnIndex) throws NumberFormatException {
        final StringView view = getStringView(columnIndex);
        // An empty field after trimming yields null rather than a parse error.
        if (view == null || view.isEmpty()) {
            return null;
        }
        // The view's chars are parsed directly, without creating a String.
        return Integer.parseInt(view, 0, view.length(), 10);
    }

    @Override
    public Short parseShort(final int columnIndex) throws NumberFormatException {
        final StringView view = getStringView(columnIndex);
        if (view == null || view.isEmpty()) {
            return null;
        }
        return ShortParser.parseAsShort(view);
    }

    @Override
    public Long parseLong(final int columnIndex) throws NumberFormatException {
        final StringView view = getStringView(columnIndex);
        if (view == null || view.isEmpty()) {
            return null;
        }
        return Long.parseLong(view, 0, view.length(), 10);
    }

    @Override
    public Double parseDouble(final int columnIndex) throws NumberFormatException {
        final StringView view = getStringView(columnIndex);
        if (view == null || view.isEmpty()) {
            return null;
        }
        return DoubleParser.parseAsDouble(view);
    }

    @Override
    public Float parseFloat(final int columnIndex) throws NumberFormatException {
        final StringView view = getStringView(columnIndex);
        if (view == null || view.isEmpty()) {
            return null;
        }
        return FloatParser.parseAsFloat(view);
    }

    @Override
    public <T> T parse(
            final int columnIndex,
            final IParser<T> parser) throws IxdaRoRuntimeException {
        final StringView view = getStringView(columnIndex);
        // A null parser also yields null.
        if (view == null || view.isEmpty() || parser == null) {
            return null;
        }
        return parser.parse(view);
    }

    /**
     * A cache for strings.
     */
    protected static class StringCache extends LinkedHashMap<Object, String> {
        /** Max records. */
        static final int MAX_RECORDS = 8192;

        private static final long serialVersionUID = 610L;

        /**
         * Removes entries when this map has more than MAX_RECORDS. Thus, it's a FIFO.
         */
        @Override
        protected boolean removeEldestEntry(final Map.Entry<Object, String> eldest) {
            // LinkedHashMap keeps insertion order here, so once more than 8192 entries are held
            // the oldest inserted one is evicted, however often it was hit.
            return size() > MAX_RECORDS;
        }
    }

    @Override
    public ICsvFileParsingReport getParsingReport() {
        return report;
    }
}
