package com.ixdaro.msg.csv.reporting.anomaly.impl;

import java.nio.charset.CharacterCodingException;

/** Anomaly for the character coding errors. */
public class CsvCharacterCodingError extends ACsvAnomaly {
	/** Description of the error. */
	public final String description;
	/** The root exception. */
	public final CharacterCodingException rootCause;


	/**
	 * Constructor.
	 *
	 * @param e
	 *            The exception caught while decoding the file.
	 */
	public CsvCharacterCodingError(CharacterCodingException e) {
		// Decoding errors are not tied to a line, so -1 is stored as the line index; readers of
		// getLine must expect this value.
		super(-1);
		this.rootCause = e;
		// The text is captured once at construction, so toString does not depend on the exception
		// later.
		this.description = e.toString();
	}

	@Override
	public CsvAnomalyTypeEnum getType() {
		return CsvAnomalyTypeEnum.CHARACTER_DECODING;
	}

	@Override
	public boolean isWarning() {
		return false;
	}

	@Override
	public String toString() {
		return "Error while decoding a character of an input file. Underlying cause :" + description;
	}

}
