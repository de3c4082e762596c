package com.selsaren.msg.csv.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.msg.reporting.ICsvFileParsingReport;
import com.selsaren.msg.csv.ICSVParserConfiguration;
import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.msg.csv.ILineReader;
import com.selsaren.util.impl.CharArraySubSequence;
import com.quartetfs.fwk.format.IParser;

import gnu.trove.list.array.TIntArrayList;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javolution.text.TypeFormat;

/**
 * A Reader for a single CSV line including the parsed data. Enrichers are expected to use this reader to extract
 * field values.
 */
public class LineReader implements ILineReader  {

    /** Marker object to avoid creating actual empty strings */
    protected static final String EMPTY_FIELD = new String();
    /** Marker object to avoid creating actual NULL strings */
    protected static final String NULL_FIELD = new String();

    /** Parser configuration */
    protected final ICSVParserConfiguration cfg;

    /** Cached values for read fields. null|EMPTY_FIELD|NULL_FIELD|String */
    protected final String[] readFields;

    /** Reusable views on the fields, evicting characters according to the provided removal chars */
    protected final StringView[] views;

    /** Meta-data of the file being parsed. */
    protected IFileInfo<?> fileInfo;

    /** Current data array */
    protected char[] underlying;

    /** Current field indices array (start/end indices are stored sequentially for each field) */
    protected int[] fieldIndices;

    /** Current line index */
    protected long lineIndex = -1;

    /** Report of the file containing this line. */
    protected ICsvFileParsingReport report;

    /**
     * Creates a LineReader without parser configuration.
     *
     * @param columnCount the number of columns
     */
    public LineReader(final int columnCount) {
        // cfg stays null, so getParserConfiguration returns null for readers built this way.
        this(null, columnCount);
    }

    /**
     * Creates a LineReader
     *
     * @param cfg the parser configuration
     */
    public LineReader(final ICSVParserConfiguration cfg) {
        // cfg must not be null. Its column count fixes the size of the field cache and of the view
        // array for the whole life of this reader.
        this(cfg, cfg.getColumnCount());
    }

    protected LineReader(final ICSVParserConfiguration cfg, final int columnCount) {
        this.cfg = cfg;
        this.readFields = new String[columnCount];
        this.views = new StringView[columnCount];

        // Allocates view objects
        for (int c = 0; c < columnCount; c ++) {
            // Views are allocated once and reused for every line. A zero-length view reads no
            // char, so it can be built before any data array is set.
            views[c] = new StringView(0, 0);
        }
    }

    /**
     * Reset this reader for a new data array
     *
     * @param fileInfo meta-data of the file being parsed
     * @param data CSV data array being parsed
     * @param report report of the file being parsed
     */
    public void reset(final IFileInfo<?> fileInfo, final char[] data, final ICsvFileParsingReport report) {
        // Clears cached strings and field indices, so setLineData must run before any field is
        // read. Removal chars set earlier are kept until setRemovalChars replaces them.
        this.fileInfo = fileInfo;
        this.underlying = data;
        this.fieldIndices = null;
        this.report = report;
        Arrays.fill(readFields, null);
    }

    /**
     * Variant of reset without a parsing report.
     *
     * @param fileInfo meta-data of the file being parsed
     * @param data CSV data array being parsed
     */
    public void reset(final IFileInfo<?> fileInfo, final char[] data) {
        this.fileInfo = fileInfo;
        this.underlying = data;
        this.fieldIndices = null;
        // Same as the other reset, but getParsingReport returns null afterwards.
        this.report = null;
        Arrays.fill(readFields, null);
    }

    /**
     * Sets the data of a new line
     *
     * @param lineIndex current line index (absolute)
     * @param fieldIndexes array of field indexes corresponding to the current row
     */
    public void setLineData(final long lineIndex, final int[] fieldIndexes) {
        this.lineIndex = lineIndex;
        // The array is stored without copying, and the parser refills it for the next line, so
        // fields must be read before then.
        this.fieldIndices = fieldIndexes;
        Arrays.fill(readFields, null);

        for (int i =0; i < views.length; i++) {
            // Views still hold the previous line's bounds, and marking them dirty makes
            // getStringView recompute them on next access.
            views[i].dirty = true;
        }
    }

    /**
     * Sets the removal char for the given index.
     * <p>
     * Ex: in case of a csv file
     * <br>{@code
     * header                                 , second
     * 2019-10-04T01:00:00.000                , "AA_""BB"
     * }
     * <Br> The current value for second field would be : "AA_""BB" here 3 removals chars are present
     *
     *
     * @param index
     * @param removalCharsIdx
     */
    public void setRemovalChars(int index, TIntArrayList removalCharsIdx) {
        // LineReader is first created or re-used for a new file, views cannot be null.
        views[index].removalIdxs = removalCharsIdx;
    }

    /**
     * Returns the Parser configuration this Reader is associated with
     */
    public ICSVParserConfiguration getParserConfiguration() {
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

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLineIndex() {
        return lineIndex;
    }

    /**
     * @param fieldIndex
     *          0..N
     * @return
     *          the start index of the field, relative to the start of the first field
     */
    @Override
    public int getFieldPosition(final int fieldIndex) {
        // Even slots hold field starts, hence fieldIndex << 1. Example: starts 40 and 47 give
        // position 7 for field 1. A column the parser left at -1 gives a negative value.
        return fieldIndices[fieldIndex << 1] - fieldIndices[0];
    }

    /**
     * Builds a StringView on demand for the given column. StringView objects are reused, so calls to this method
     * have to be strictly sequential.
     *
     * @param columnIndex
     * @return
     */
    protected StringView getStringView(final int columnIndex) {
        final StringView view = views[columnIndex];
        if (view.dirty) {
            // Start is inclusive and end exclusive, both absolute in underlying. A column absent
            // from the line holds -1 for both, giving a zero-length view.
            int from = fieldIndices[2*columnIndex];
            int to = fieldIndices[2*columnIndex + 1];

            // Trim leading and trailing whitespace
            for (;from < to && underlying[from] <= ' '; from++) {}
            // Every char up to ' ' counts as blank, control chars included. Example: a field at
            // [3,8) holding "  ab " becomes offset 5, count 2, and an all-blank field becomes
            // empty.
            for (; from < to && underlying[to - 1]<= ' ';to--) {}

            // Only runs while dirty, so trimming and hashing cost once per column per line.
            view.reset(from, to - from);
            view.dirty = false;
        }
        return view;
    }

    @Override
    public CharSequence readSequence(final int columnIndex) {
        if (null != readFields[columnIndex]) {
            // Returns the cached String if one exists, otherwise the reusable view, whose content
            // changes with the next line.
            return NULL_FIELD == readFields[columnIndex] ? null : readFields[columnIndex];
        }
        return getStringView(columnIndex);
    }

    @Override
    public String read(final int columnIndex) {
        // The field has already been read, retrieve cached value
        if (null != readFields[columnIndex]) {
            // The markers are compared by identity, so they are told apart from strings with equal
            // content.
            return NULL_FIELD == readFields[columnIndex] ? null : readFields[columnIndex];
        }

        final StringView view = getStringView(columnIndex);
        if (view.length() == 0) {
            // Empty and all-blank fields share the EMPTY_FIELD instance and bypass the string
            // cache.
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
        // Cloned so callers cannot alter the per-line cache. Every column gets materialized as a
        // side effect.
        return readFields.clone();
    }

    @Override
    public boolean equals(final int columnIndex, final String text) {
        // Compares the trimmed raw chars. Escaping quotes listed in the removal indexes are not
        // removed here.
        final StringView view = getStringView(columnIndex);
        return view.isString(text);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Materializes every field of the current line.
        return Arrays.asList(readAll()).toString();
    }

    /**
     * A CharSequence implementation consisting in a subsequence of an existing char[]
     *
     */
    protected class StringView implements CharSequence {

        /**
         * Only fields of at most this many chars go through the cache, and longer ones are always
         * built anew.
         */
        static final int MAX_FIELD_LENGTH = 64;

        /** The dirty flag is used to defer String materialization */
        boolean dirty = true;
        /** Offset and length in main char[] */
        int offset;
        /**
         * offset is absolute in underlying, and count is the length after trimming.
         */
        int count;
        /** Hash code pre-computed to avoid String conversion for storage in collections */
        int hash;
        /** Materialized string (lazily created) */
        String materialized;

        /** Flag indicating whether the String interning cache is enabled */
        boolean cacheEnabled = true;
        /** Stats for the cache evaluation */
        int cacheAccesses = 0;
        /**
         * Counters belong to one view, so to one column, and are never reset, so the hit ratio is
         * judged only once.
         */
        int cacheHits = 0;
        /** Characters to be removed during materialization */
        protected TIntArrayList removalIdxs;
        /** String cache to avoid too many String creations */
        final StringCache cache;
        /** Builder used to materialize strings, allocated once and reused. */
        protected StringBuilder sb;

        /**
         * Creates a new String view
         *
         * @param offset
         * @param count
         */
        StringView(final int offset, final int count) {
            this.materialized = null;

            this.offset = offset;
            this.count = count;
            // Recomputed on every reset so hashCode follows the current bounds.
            this.hash = computeHashCode();

            // cacheEnabled is always true here, so each view starts with its own cache.
            this.cache = this.cacheEnabled ? new StringCache() : null;

            // One builder per view, cleared by length only so its capacity is kept.
            this.sb = new StringBuilder();
        }

        void reset(final int offset, final int count) {
            this.offset = offset;
            this.count = count;
            this.hash = computeHashCode();
            // Drops the previous line's string so toString rebuilds it.
            this.materialized = null;

            sb.setLength(0);
        }

        /** {@inheritDoc} */
        @Override
        public int length() {
            return count;
        }

        /** {@inheritDoc} */
        @Override
        public char charAt(final int index) {
            return underlying[offset + index];
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            if (null == materialized) {

                if (cacheEnabled && count <= MAX_FIELD_LENGTH && (removalIdxs == null || removalIdxs.isEmpty())) {
                    // The cache holds only String keys. The lookup can match them because this
                    // view's hash follows String.hashCode and its equals accepts any CharSequence
                    // with the same chars.
                    materialized = cache.get(this);
                    cacheAccesses++;

                    if (null == materialized) {
                        materialized = materializeString(underlying, offset, count, removalIdxs);
                        // The String is stored as key, never the view, since the view's content
                        // changes on every line.
                        cache.put(materialized, materialized);
                    } else {
                        cacheHits++;
                    }

                    // Evaluate the hit ratio of the cache after a certain duration and disable it if average efficiency is too low
                    if (cacheAccesses == 100000) {
                        // Checked once, at exactly 100000 accesses. Example: 65000 hits gives
                        // 0.65, so this column's cache is cleared and stays off for good.
                        final double hitRatio = (double) cacheHits / cacheAccesses;
                        if (hitRatio < 0.7) {
                            cacheEnabled = false;
                            cache.clear();
                        }
                    }
                }
                else {
                    materialized = materializeString(underlying, offset, count, removalIdxs);
                }
            }
            return materialized;
        }

        /**
         * Materialize string: creates a new Java {@link String} object from a char sequence, removing the
         * characters at every other given removal index (<i>double quote escaping</i>).
         *
         * @param underlying Char array
         * @param offset Offset of char sequence
         * @param count Length of char sequence
         * @param removalIdxs indexes of the escaping double quotes, or null
         * @return A new {@link String} instance
         */
        protected String materializeString(final char[] underlying, final int offset, final int count, final TIntArrayList removalIdxs) {
            if (count < 0) {
                // A negative count yields the shared empty marker.
                return EMPTY_FIELD;
            }

            sb.setLength(0);

            sb.append(underlying, offset, count);

            if (removalIdxs != null) {
                int numRemovals = 0;
                // Removal indexes come in pairs of absolute positions, and only the first of each
                // pair is deleted, so a doubled quote becomes one.
                for (int i =0; i < removalIdxs.size(); i+=2) {
                    // Each earlier deletion shifts later chars left by one, hence minus
                    // numRemovals, and minus offset maps absolute positions into the builder.
                    // Example: offset 11 with [14,15,18,19] deletes at 3 then at 6, turning
                    // AA_""BB""C into AA_"BB"C.
                    sb = sb.deleteCharAt(removalIdxs.get(i) - numRemovals - offset);
                    numRemovals ++;
                }
            }


            return sb.toString();

        }

        int computeHashCode() {
            int h = 0;
            int off = offset;
            for (int i = 0; i < count; i++)
                h = 31*h + underlying[off++];
            return h;
        }

        /** {@inheritDoc} */
        @Override
        public int hashCode() {
            return hash;
        }

        /**
         * Compares the StringView to a String without allocating
         *
         * @param str
         * @return true if and only if both CharSequences have identical content.
         */
        public boolean isString(final CharSequence str) {
            int n = count;
            if (n == str.length()) {
                int i = 0;
                int j = 0;
                while (n-- != 0) {
                    if (charAt(i++) != str.charAt(j++))
                        return false;
                }
                return true;
            }
            return false;
        }

        /**
         * {@inheritDoc}
         * <p>
         *      This implementation is compatible with the equals implementation of String and can therefore be compared
         *      directly.
         */
        @Override
        public boolean equals(final Object anObject) {
            if (anObject == null) {
                return false;
            }
            if (this == anObject) {
                return true;
            }
            // String.equals(view) is false even where this returns true, so equality only holds
            // with the view on the left.
            if (anObject instanceof CharSequence anotherCharSequence) {
                int n = count;
                if (n == anotherCharSequence.length()) {
                    int i = 0;
                    int j = 0;
                    while (n-- != 0) {
                        if (charAt(i++) != anotherCharSequence.charAt(j++)) {
                            return false;
                        }
                    }
                    return true;
                }
            }
            return false;
        }

        /** {@inheritDoc} */
        @Override
        public CharSequence subSequence(final int start, final int end) {
            // Shares the data array; start and end are relative to this view and become absolute
            // positions.
            return new CharArraySubSequence(offset + start, end - start, underlying);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Integer parseInteger(final int columnIndex) throws NumberFormatException {
        final StringView view = getStringView(columnIndex);
        // Null management
        if (null == view || view.length() == 0) {
            // Empty or all-blank fields give null instead of a parse error.
            return null;
        }
        // Parses the view in place without building a String; non-numeric content throws
        // NumberFormatException.
        return Integer.parseInt(view, 0, view.length(), 10);
    }

    /** {@inheritDoc} */
    @Override
    public Short parseShort(final int columnIndex) throws NumberFormatException {
        final StringView view = getStringView(columnIndex);
        // Null management
        if (null == view || view.length() == 0) {
            return null;
        }
        return TypeFormat.parseShort(view);
    }

    /** {@inheritDoc} */
    @Override
    public Long parseLong(final int columnIndex) throws NumberFormatException {
        final StringView view = getStringView(columnIndex);
        // Null management
        if (null == view || view.length() == 0) {
            return null;
        }
        return Long.parseLong(view, 0, view.length(), 10);
    }

    /** {@inheritDoc} */
    @Override
    public Double parseDouble(final int columnIndex) throws NumberFormatException {
        final StringView view = getStringView(columnIndex);
        // Null management
        if (null == view || view.length() == 0) {
            return null;
        }
        return TypeFormat.parseDouble(view);
    }

    /** {@inheritDoc} */
    @Override
    public Float parseFloat(final int columnIndex) throws NumberFormatException {
        final StringView view = getStringView(columnIndex);
        // Null management
        if (null == view || view.length() == 0) {
            return null;
        }
        return TypeFormat.parseFloat(view);
    }

    @Override
    public <T> T parse(int columnIndex, IParser<T> parser) throws IxdaRoRuntimeException {
        final StringView view = getStringView(columnIndex);
        // Null management
        if (null == view || view.length() == 0 || parser == null) {
            // A null parser also yields null.
            return null;
        }
        return parser.parse(view);
    }

    @Override
    public ICsvFileParsingReport getParsingReport() {
        return this.report;
    }

    /**
     * A LinkedHashmap with a maximum number of entries
     *
     */
    protected static class StringCache extends LinkedHashMap<Object, String> {

        /**
         * Bound applies to each column's cache separately.
         */
        static final int MAX_RECORDS = 8192;

        private static final long serialVersionUID = -4357253889189095644L;

        /** {@inheritDoc} */
        @Override
        protected boolean removeEldestEntry(final Map.Entry<Object, String> eldest) {
            // LinkedHashMap keeps insertion order by default here, so the oldest inserted entry is
            // evicted, not the least recently read.
            return size() > MAX_RECORDS;
        }
    }

}
