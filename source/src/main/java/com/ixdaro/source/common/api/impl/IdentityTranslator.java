package com.ixdaro.source.common.api.impl;

import java.util.List;
import java.util.Map;

/**
 * Identity translator.
 */
public final class IdentityTranslator extends ATranslator<Object[], Object[], Object[]> {

	/**
	 * Creates an identity translator.
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public IdentityTranslator() {
		// An empty list is passed to the superclass and columnIndex is left unset by this
		// constructor.
		super(List.of());
	}

	/**
	 * Creates an identity translator with a column index.
	 * @param columnIndex Index of the columns.
	 */
	public IdentityTranslator(final Map<String, Integer> columnIndex) {
		super(List.of());
		// The inherited columnIndex field is assigned after the superclass constructor has run.
		this.columnIndex = columnIndex;
	}

	@Override
	public Object[] translate(Object[] tuple) {
		// The same array is returned, not a copy, so later changes to it are seen by both sides.
		return tuple;
	}

	@Deprecated(since = "6.1.1", forRemoval = true)
	public void setColumnIndex(Map<String, Integer> columnIndex) {
		this.columnIndex = columnIndex;
	}

}
