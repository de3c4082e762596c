package com.ixdaro.source.csv.api.translator;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.impl.ATranslatorWithColumnCalculators;
import com.ixdaro.source.common.api.impl.ColumnCalculationContext;
import com.ixdaro.source.csv.api.CsvColumnParser;
import com.ixdaro.source.csv.api.IColumnarTranslator;
import com.ixdaro.source.csv.api.ILineReader;
import com.ixdaro.source.csv.api.report.ICsvFileParsingReport;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Abstract columnar translator implementation.
 *
 * @param <O> the type of objects returned by the translator
 */
public abstract class AColumnarTranslator<O>
		extends ATranslatorWithColumnCalculators<ILineReader, O, ILineReader>
		implements IColumnarTranslator<O> {

	protected String headerCheck;

	/**
	 * Constructor.
	 *
	 * @deprecated since 6.1.1, use {@link #AColumnarTranslator(List)}
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	protected AColumnarTranslator() {
		// do nothing
	}

	/**
	 * Constructor.
	 *
	 * @param columnCalculators the {@link IColumnCalculator} to be used
	 */
	protected AColumnarTranslator(final List<IColumnCalculator<ILineReader>> columnCalculators) {
		this(columnCalculators, null);
	}

	/**
	 * Constructor with a control header string.
	 *
	 * @param headerCheck optional parameter which is a String value used to detect and skip the
	 *     header if the parameter is used and the header will be skipped if the current line is equal
	 *     to the headerCheck and the result of the translation will be null.
	 */
	protected AColumnarTranslator(final String headerCheck) {
		this(List.of(), headerCheck);
	}

	/**
	 * Constructor with a list of column calculators and a control header string.
	 *
	 * @param columnCalculators the {@link IColumnCalculator}s to be used
	 * @param headerCheck optional parameter which is a String value used to detect and skip this
	 *     line. If it is used then the line will be skipped if the current line is equal to the
	 *     headerCheck and the result of the translation will be null.
	 */
	protected AColumnarTranslator(
			final List<IColumnCalculator<ILineReader>> columnCalculators, final String headerCheck) {
		super(columnCalculators);
		this.headerCheck = headerCheck;
	}

	/**
	 * Set the control header.
	 *
	 * @param headerCheck optional parameter which is a String value used to detect and skip this
	 *     line. If it is used then the line will be skipped if the current line is equal to the
	 *     headerCheck and the result of the translation will be null.
	 */
	@Override
	public void setHeaderCheck(final String headerCheck) {
		this.headerCheck = headerCheck;
	}

	/**
	 * Checks the header of each file. If it has to be checked line by line and if the current line is
	 * the header then it is going to skip it and the translation's entry will be null.
	 *
	 * @param reader
	 */
	protected boolean isHeader(final ILineReader reader) {
		if (headerCheck != null && !headerCheck.isEmpty()) {
			final Integer checkedColumnIndex = columnIndex.get(headerCheck);
			if (null == checkedColumnIndex) {
				final List<String> columnNames = new ArrayList<>(columnIndex.keySet());
				throw new IxdaRoRuntimeException(
						"Control header string '" + headerCheck + "' was not found among configured columns: "
								+ columnNames);
			}
			final IColumnCalculator<ILineReader> calculator = columnCalculators[checkedColumnIndex];
			if (calculator instanceof final CsvColumnParser csvColumnParser) {
				final String sourceData = reader.read(csvColumnParser.sourcePosition);
				if (headerCheck.equalsIgnoreCase(sourceData)) {
					return true;
				}
			} else {
				throw new IxdaRoRuntimeException(
						"Cannot detect header line with a column calculator"
								+ "that is not a column parser: "
								+ calculator);
			}
		}
		return false;
	}

	@Override
	public Integer getColumnPosition(final String columnName) {
		return columnIndex.get(columnName);
	}

	@Override
	public Map<String, Integer> getColumnIndexes() {
		return Collections.unmodifiableMap(columnIndex);
	}

	/** Returns the number of parsed elements from the source that may be published. */
	public int getTupleSize() {
		return columnCalculators == null ? 0 : columnCalculators.length;
	}

	/**
	 * Translate the values of a line to an array of objects.
	 *
	 * @param reader the reader with source string values
	 * @return the parsed objects
	 */
	protected Object[] translateTuple(final ILineReader reader) {
		// Allow to skip the tuple if a skip occurs during fetch
		if (reader == null) {
			return null;
		}
		try {
			if (isHeader(reader)) {
				// skip line
				return null;
			}

			Object[] tuple;
			final int tupleSize = getTupleSize();
			tuple = new Object[tupleSize];
			final ColumnCalculationContext<ILineReader> context = calculationContext.get();
			context.processTuple(reader, tuple);
			final ICsvFileParsingReport report = reader.getParsingReport();
			if (report != null) {
				report.recordLineSuccessfullyParsed(reader.getLineIndex());
			}
			return tuple;
		} catch (final RuntimeException e) {
			// Report the exception in the current span if any
			Span.current().recordException(e).setStatus(StatusCode.ERROR);

			return exceptionOnTranslation(reader, e);
		}
	}

	/**
	 * Process the provided exception on the translation of the input.
	 *
	 * @param reader the source being translated
	 * @param cause the exception to be processed
	 * @return the return values of the translation if the exception was treated
	 */
	protected Object[] exceptionOnTranslation(final ILineReader reader, final RuntimeException cause) {
		// overwrite this method to allow return of empty arrays
		throw cause;
	}
}
