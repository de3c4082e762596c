package com.selsaren.msg.csv.translator.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.msg.reporting.ICsvFileParsingReport;
import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.csv.ILineReader;
import com.selsaren.msg.csv.impl.CSVColumnParser;
import com.selsaren.msg.csv.translator.IColumnarTranslator;
import com.selsaren.msg.impl.ATranslator;
import com.selsaren.msg.impl.ColumnCalculationContext;

import io.opentelemetry.api.trace.Span;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base class for translators of CSV data to objects representing tuples.
 *
 * @param <O>	Type of the output objects. MUST be either Object[] or IMappedTuple
 */
public abstract class AColumnarTranslator<O> extends ATranslator<ILineReader, O, ILineReader> implements IColumnarTranslator<O> {

	protected String headerCheck;

	@Override
	public void setHeaderCheck(String headerCheck) {
		this.headerCheck = headerCheck;
	}
	
	/**
	 * Only active when headerCheck is non-empty; a line is a header when its value in that column
	 * equals headerCheck, ignoring case.
	 */
	protected boolean isHeader(ILineReader line) {
		if(headerCheck != null && headerCheck.length() > 0) {
			// The header check names a configured column, so an unknown name fails loudly here
			// rather than matching no line.
			final Integer checkedColumnIndex = this.columnIndex.get(headerCheck);
			if(checkedColumnIndex == null) {
				List<String> columnNames = new ArrayList<>(this.columnIndex.keySet());
				throw new IxdaRoRuntimeException("Control header string '" + headerCheck + "' was not found among configured columns: " + columnNames);
			}
			IColumnCalculator<ILineReader> calculator = columnCalculators[checkedColumnIndex.intValue()];
			// Only a parser knows the source position to read the raw text from, so computed
			// columns cannot act as the control column.
			if(!(calculator instanceof CSVColumnParser)) {
				throw new IxdaRoRuntimeException("Cannot detect header line with a column calculator" + 
						"that is not a column parser: " + calculator);
			}
			String sourceData = line.read(((CSVColumnParser) calculator).sourcePosition);
			if(headerCheck.equalsIgnoreCase(sourceData)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Integer getColumnPosition(String columnName){
		return this.columnIndex.get(columnName);
	}
	
	@Override
	public Map<String, Integer> getColumnIndexes() {
		// Read-only view; callers cannot alter the column index through it.
		return Collections.unmodifiableMap(this.columnIndex);
	}	

	/**
	 * @return tupleSize
	 */
	public int getTupleSize() {
		// Zero before any calculators are set, which yields an empty tuple.
		return columnCalculators == null ? 0 : columnCalculators.length;
	}

	/**
	 * @return columnCalculators
	 */
	public List<IColumnCalculator<ILineReader>> getColumnCalculators() {
		// Fixed-size list backed by the calculator array.
		return Arrays.asList(columnCalculators);
	}


	/**
	 * Transforms a {@link ILineReader} into an Object[] representing a tuple.  
	 * @param line	Input line to translate.
	 * @return		Output tuple.
	 */
	protected Object[] translateTuple(ILineReader line) {
		// A null line yields null with no report entry.
		if (line == null) {
			return null;
		}

		try {
			// Header lines produce null so they are skipped rather than parsed as data.
			if(isHeader(line)) {
				return null;
			}

			final int tupleSize = getTupleSize();
			Object[] output = new Object[tupleSize];

			// Parse column values and store them in the output tuple
			ColumnCalculationContext<ILineReader> context = calculationContext.get();
			// Fills output in place, one slot per calculator.
			context.processTuple(line, output);

			// Log the current line as successfully parsed
			ICsvFileParsingReport report = line.getParsingReport();
			// The parsing report is optional; lines are only recorded when one is attached.
			if (report != null) {
				report.recordLineSuccessfullyParsed(line.getLineIndex());
			}

			return output;
		} catch (RuntimeException e) {
			// The exception is recorded on the current tracing span before being handed to the
			// handler.
			Span span = io.opentelemetry.api.trace.Span.current();
			span.recordException(e);
			// Contract: returns null if exception is swallowed, otherwise rethrows
			return exceptionOnTranslation(line, e);
		}
	}

	/**
	 * Handles exceptions received during the translation.
	 * @param line	Input line to translate.
	 * @param e		Thrown Exception
	 * @return null if exception is swallowed, thrown otherwise.
	 */
	protected Object[] exceptionOnTranslation(ILineReader line, RuntimeException e) {
		// Default rethrows; subclasses override to return null and skip the bad line.
		throw e;
	}
}
