/*
 * Configures a wrapped columnar translator from a CSV header made of a names line, a types line
 * and, when defaultValuesEnabled is set, a default-values line. Each header line is read whole
 * into its own array. Once the last expected line arrives, configureCalculators builds one
 * CSVColumnParser per column name and installs the list into the wrapped translator, which marks
 * the header as configured.
 */
package com.selsaren.msg.csv.translator.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.csv.ILineReader;
import com.selsaren.msg.csv.impl.CSVColumnParser;
import com.selsaren.msg.csv.translator.IColumnarTranslator;

import java.util.ArrayList;
import java.util.List;

public class HeaderColumnarTranslator<T> extends AHeaderTranslator<T> {

	/* headers */
	protected String[] columnNames;
	
	/**
	 * One type per column name, in the same order, or null if not configured.
	 */
	protected String[] columnTypes;

	/**
	 * One default value per column name, or null when the three-line header is disabled.
	 */
	protected String[] columnDefaultValues;

	/* indicate if the header is 3 lines or 2 lines
	 * if it's true : the header comes up with
	 * 			 1 line : columns names
	 * 			 2 line : columns type
	 * 			 3 line : columns default value
	 * if it's false : the header comes up with
	 * 			 1 line : columns names
	 * 			 2 line : columns type
	 */
	protected final boolean defaultValuesEnabled;

	public HeaderColumnarTranslator() {
		this(null);
	}

	public HeaderColumnarTranslator(IColumnarTranslator<T> underlying) {
		this(underlying, false);
	}

	public HeaderColumnarTranslator(IColumnarTranslator<T> underlying, boolean defaultValuesEnabled) {
		super(underlying);
		this.defaultValuesEnabled = defaultValuesEnabled;
	}

	@Override
	public boolean configure(ILineReader line) {

		if(this.defaultValuesEnabled) {

			switch((int) line.getLineIndex()) {
				case COLUMN_NAMES_IDX:
					//ColumnNames
					this.configureColumnNames(line);
					return true;
				case COLUMN_TYPES_IDX:
					//ColumnTypes
					this.configureColumnTypes(line);
					return true;
				case COLUMN_DEF_IDX:
					//ColumnDefault
					this.configureColumnDefaultValues(line);
					this.configureCalculators();
					return true;
				// Returning false makes the caller treat the line as a non-header line.
				default: return false;
			}
		}

		// In two-line mode, calculators are built as soon as the types line at index 1 is read.
		switch ((int) line.getLineIndex()) {
			case COLUMN_NAMES_IDX: {
				//ColumnNames
				this.configureColumnNames(line);
				return true;
			}
			case COLUMN_TYPES_IDX: {
				//ColumnTypes
				this.configureColumnTypes(line);
				this.configureCalculators();
				return true;
			}
			default: return false;
		}
	}
	
	protected void configureColumnNames(ILineReader lineReader) {
		this.columnNames = lineReader.readAll();
	}
	
	protected void configureColumnTypes(ILineReader lineReader) {
		this.columnTypes = lineReader.readAll();
		// Needs the names line to be read first. For example, 3 names and 4 types are rejected.
		if(this.columnTypes.length != this.columnNames.length) throw new IxdaRoRuntimeException("Wrong Header Configuration : Column order length is not the same as the column order type");
	}

	protected void configureColumnDefaultValues(ILineReader lineReader) {
		this.columnDefaultValues = lineReader.readAll();
		if(this.columnDefaultValues.length != this.columnNames.length) throw new IxdaRoRuntimeException("Wrong Header Configuration : Column order length is not the same as the column order type");
	}

	protected void configureCalculators() {
		/**
		 * create a list of calculators of parsing the columns of the csv following the header definition 
		 */
		if(this.columnNames != null) {
			// Index c is both the source column read and the output position, so CSV column c
			// fills tuple slot c.
			List<IColumnCalculator<ILineReader>> calculators = new ArrayList<>();
			int c = 0;

			for(String columnName : this.columnNames) {

				if (this.columnTypes == null && this.columnDefaultValues == null) { //TODO optimiser la version des hypothese
					// With no types line, every column is parsed with the "string" type.
					calculators.add(new CSVColumnParser(columnName, "string", c));
				} else if(this.columnTypes != null && this.columnDefaultValues == null) {
					String columnType = this.columnTypes[c];
					calculators.add(new CSVColumnParser(columnName, columnType, c));
				} else if(this.columnTypes == null && this.columnDefaultValues != null) {
					String defaultValue = this.columnDefaultValues[c];
					calculators.add(new CSVColumnParser(columnName, "string", c, defaultValue));
				} else {
					String columnType = this.columnTypes[c];
					String defaultValue = this.columnDefaultValues[c];
					calculators.add(new CSVColumnParser(columnName, columnType, c, defaultValue));
				}
				c++;
			}
			// The wrapped translator must be set by now, either through the constructor or through
			// setTranslator.
			this.translator.setColumnCalculators(calculators);
		}
		// Set even when no names were read, which ends the waiting loop in translate.
		this.isConfigured = true;
	}
}
