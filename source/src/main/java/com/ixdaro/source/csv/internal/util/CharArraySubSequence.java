/*
 * Presents a range of a shared char array as a CharSequence without copying it, so many values can
 * point into one big array. Sub-sequences are new views over the same array with a shifted offset
 * and length. The hash is computed once in the constructor and cached, so the covered array range
 * must stay unchanged for hashCode to keep matching the content that equals compares.
 */
package com.ixdaro.source.csv.internal.util;

/**
 * Sub-sequence that offers to share one big char array which minimize the number of objects
 * allocated and risk of GC.
 */
public class CharArraySubSequence implements CharSequence {

    protected final int offset;
    protected final int length;
    protected final int hash;
    protected final char[] underlying;

    public CharArraySubSequence(final int offset, final int length, final char[] underlying) {
        this.offset = offset;
        this.length = length;
        this.underlying = underlying;
        // Runs last because computeHashCode reads offset, length and underlying.
        this.hash = this.computeHashCode();
    }

    @Override
    public int length() {
        return this.length;
    }

    @Override
    public char charAt(final int index) {
        // The index is relative to offset: with offset 5, index 2 reads underlying[7].
        return this.underlying[this.offset + index];
    }

    @Override
    public CharSequence subSequence(final int start, final int end) {
        assert start >= 0;
        assert end >= 0;
        assert start <= end;
        assert start <= this.length;
        assert end <= this.length;
        // The result shares the same array: with offset 4, start 1 and end 3, the new view has
        // offset 5 and length 2.
        return new CharArraySubSequence(this.offset + start, end - start, this.underlying);
    }

     int computeHashCode() {
        int h = 0;
        int off = this.offset;
        for (int i = 0; i < this.length; i++) {
            // Same polynomial as String.hashCode, so "ab" gives 31*97+98 = 3105; an empty range
            // gives 0.
            h = 31 * h + this.underlying[off++];
        }
        return h;
    }

    @Override
    public int hashCode() {
        return this.hash;
    }

    @Override
    public boolean equals(final Object anObject) {
        if (anObject == null) {
            return false;
        }
        if (this == anObject) {
            return true;
        }

        // Any CharSequence with the same length and characters counts as equal.
        if (anObject instanceof final CharSequence anotherCharSequence) {
            int n = this.length;
            if (n == anotherCharSequence.length()) {
                int i = 0;
                int j = 0;
                while (n-- != 0) {
                    if (this.charAt(i++) != anotherCharSequence.charAt(j++)) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public String toString() {
        return new String(this.underlying, this.offset, this.length);
    }

}
