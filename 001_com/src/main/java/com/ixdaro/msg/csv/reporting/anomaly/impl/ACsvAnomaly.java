package com.ixdaro.msg.csv.reporting.anomaly.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.ixdaro.msg.reporting.ICsvAnomaly;

/**
 * A parser anomaly that applies to a whole line.
 *
 */
public abstract class ACsvAnomaly implements ICsvAnomaly {
	/** The index (0-based) of the line an anomaly was reported for. */
	protected final long line;

	/**
	 * Creates an {@link ICsvAnomaly} from an exception, if possible.
	 *
	 * @param e
	 *            The exception that caused the parse to fail.
	 * @param lineIndex
	 *            The line (0-based) in which the error occurred.
	 * @param sourcePosition
	 *            The position (0-based) of the source field/vector.
	 * @param columnName
	 *            The name of the column in which the error occurred.
	 * @param text
	 *            The text that could not be parsed.
	 * @return An {@link ICsvAnomaly} describing the error embedded by the exception. A
	 *         {@link CsvUnknownError} is created by default if the exception cannot be mapped to a
	 *         more descriptive anomaly.
	 */
	public static ICsvAnomaly createFromException(
			Exception e,
			long lineIndex,
			int sourcePosition,
			String columnName,
			CharSequence text) {
		// Any exception that is not an IxdaRoParsingException cannot be mapped, so it falls
		// back to an unknown error that keeps only the line and the exception text.
		if (!(e instanceof IxdaRoParsingException)) {
			return new CsvUnknownError(lineIndex, e);
		}

		IxdaRoParsingException avpe = (IxdaRoParsingException) e;

		switch (avpe.getType()) {

		case DATE_FORMAT:
		case FORMAT:
			// For format errors the first annotation is read as the expected type description; a
			// missing or non-String annotation throws here instead of producing an anomaly.
			String expectedTypeDescription = (String) avpe.getAnnotations()[0];
			return new CsvParseValueError(
					lineIndex,
					sourcePosition,
					columnName,
					text,
					expectedTypeDescription);

		case VECTOR_FORMAT:
			// Vector annotations are read as type description, index in vector and offending
			// field, in that order.
			expectedTypeDescription = (String) avpe.getAnnotations()[0];
			int indexInVector = (Integer) avpe.getAnnotations()[1];
			String fieldInVector = (String) avpe.getAnnotations()[2];
			// The reported position is shifted by the element index, so element 3 of a vector
			// starting at position 10 is reported at 13, and only the failing element text is
			// kept.
			return new CsvParseValueError(
					lineIndex,
					sourcePosition + indexInVector,
					columnName,
					fieldInVector,
					expectedTypeDescription);

		case VECTOR_SIZE:
			// Annotation 0 is the expected size and annotation 1 the actual size; the casts unbox
			// Integers and throw if either is absent or of another type.
			int expectedSize = (int) avpe.getAnnotations()[0];
			int actualSize = (int) avpe.getAnnotations()[1];
			return new CsvIllegalVectorSizeError(
					lineIndex,
					sourcePosition,
					columnName,
					expectedSize,
					actualSize);

		// Parsing exception types without a dedicated anomaly are reported as unknown errors.
		default:
			return new CsvUnknownError(lineIndex, e);
		}
	}

	/**
	 * Constructor.
	 *
	 * @param line
	 *            The index of the line that was erroneous.
	 */
	public ACsvAnomaly(long line) {
		super();
		this.line = line;
	}

	@Override
	public long getLine() {
		return line;
	}
}
