package com.selsaren.msg.csv.translator.impl;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.csv.ILineReader;
import com.selsaren.msg.csv.translator.IMapTranslator;
import com.quartetfs.fwk.util.IMappedTuple;
import com.quartetfs.fwk.util.IMappedTupleFactory;
import com.quartetfs.fwk.util.impl.MappedTupleFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Translator of CSV data to instances of IMappedTuple
 */
public class MapTranslator extends AColumnarTranslator<IMappedTuple> implements IMapTranslator {

	/** Tuple factory */
	protected IMappedTupleFactory tupleFactory;
	
	@Override
	public IMappedTupleFactory getTupleFactory() {
		return this.tupleFactory;
	}

	/**
	 * Setter method for tupleFactory
	 * @param tupleFactory Tuple factory
	 */
	public void setTupleFactory(IMappedTupleFactory tupleFactory) {
		this.tupleFactory = tupleFactory;
	}
	
	/**
	 * Replace the current column calculators.
	 * Generates the tuple factory.
	 * 
	 * @param calculators	New list of column calculators. MUST NOT be null.
	 */
	@Override
	public void setColumnCalculators(List<IColumnCalculator<ILineReader>> calculators) {
		// The tuple factory is rebuilt after every calculator change so its keys stay aligned with
		// tuple slots.
		super.setColumnCalculators(calculators);
		
		// Reset the tuple factory
		int tupleSize = getTupleSize();
		List<String> columnNames = new ArrayList<>(tupleSize);
		for(int c = 0; c < tupleSize; c++) {
			// Key order matches calculator order, e.g. calculators A, B give keys [A, B] for slots
			// 0 and 1.
			columnNames.add(this.columnCalculators[c].getColumnName());
		}
		tupleFactory = new MappedTupleFactory(columnNames);		
	}
	
	@Override
	public IMappedTuple translate(ILineReader line) {
		if (line != null) {
			Object[] output = translateTuple(line);
			
			// Skipped lines, such as headers or swallowed errors, produce null rather than an
			// empty tuple.
			return output == null ? null : tupleFactory.create(output);
		}
		else return null;
	}

}
