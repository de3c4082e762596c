package com.selsaren.util.impl;

/**
 * {@link CharSequence} over a slice of an array of chars.
 * This implementation implements optimized {@link String} equality check and {@link String} hashing.
 *
 *
 */
public class CharArraySubSequence implements CharSequence {

	/** Offset within underlying buffer. */
	protected final int offset;
	/** Length of char sequence */
	protected final int length;
	/** Precomputed hash code, to speed up seldom compute. */
	protected final int hash;
	/** Underlying character array. Is shared between multiple {@link CharArraySubSequence}. */
	protected final char[] underlying;

	/**
	 * Create a subsequence within a character array.
	 *
	 * @param offset
	 * @param length
	 * @param underlyingBuffer
	 */
	public CharArraySubSequence(final int offset, final int length, final char[] underlyingBuffer) {
		// The array is not copied. Later writes to the shared array change this sequence's content
		// but not its stored hash.
		this.offset = offset;
		this.length = length;
		this.underlying = underlyingBuffer;
		this.hash = this.computeHashCode();
	}

	/** {@inheritDoc} */
	@Override
	public int length() {
		return this.length;
	}

	/** {@inheritDoc} */
	@Override
	public char charAt(final int index) {
		return this.underlying[this.offset + index];
	}

	/** {@inheritDoc} */
	@Override
	public CharSequence subSequence(final int start, final int end) {
		assert start >= 0;
		assert end >= 0;
		assert start <= end;
		assert start <= this.length;
		assert end <= this.length;
		return new CharArraySubSequence(this.offset + start, end - start, this.underlying);
	}

	/**
	 * Uses the same formula as String.hashCode, so a slice holding "ab" hashes like the String
	 * "ab": 31*97+98 = 3105.
	 */
	int computeHashCode() {
		int h = 0;

		int off = this.offset;
		for (int i = 0; i < this.length; i++) {
			h = 31 * h + this.underlying[off++];
		}
		return h;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return this.hash;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(final Object anObject) {
		if ((anObject == null)) {
			return false;
		}
		if (this == anObject) {
			return true;
		}

		// Any CharSequence with the same characters counts as equal, a String included.
		if ((anObject instanceof CharSequence)) {
			final CharSequence anotherCharSequence = (CharSequence) anObject;
			int n = this.length;
			if (n == anotherCharSequence.length()) {
				int i = 0;
				int j = 0;
				while (n-- != 0) {
					if (this.charAt(i++) != anotherCharSequence.charAt(j++))
						return false;
				}
				return true;
			}
			return false;
		}

		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return new String(this.underlying, this.offset, this.length);
	}
}
