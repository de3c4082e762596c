/*
 * Wraps another columnar translator and configures it from the header lines of a single reference
 * file, chosen as the first file whose line arrives while the translator is unconfigured. Lines of
 * the reference file go to the subclass's configure method and are saved into the shared header
 * list. Once the volatile isConfigured flag is set, lines from any file whose index falls within
 * the saved header are compared with it and dropped. All other lines are passed to the wrapped
 * translator. A thread whose line cannot be handled yet keeps yielding and retrying until
 * configuration happens or maxWaitHeaderTime seconds pass.
 */
package com.selsaren.msg.csv.translator.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.msg.csv.ILineReader;
import com.selsaren.msg.csv.translator.IColumnarTranslator;
import com.selsaren.msg.csv.translator.IHeaderTranslator;
import com.selsaren.msg.impl.ATranslator;
import com.quartetfs.fwk.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AHeaderTranslator<T> extends ATranslator<ILineReader,T,ILineReader> 
	implements IHeaderTranslator<T> {

	 /**  Logger */
	protected static final Logger logger = Logger.getLogger(AHeaderTranslator.class.getName());

	protected static final int COLUMN_NAMES_IDX = 0;
	protected static final int COLUMN_TYPES_IDX = 1;
	protected static final int COLUMN_DEF_IDX = 2;

	/**
	 * Saved header lines in arrival order. isSameHeader reads entry i as line i, so this holds
	 * only if header lines are saved in index order.
	 */
	protected final List<List<String>> header = Collections.synchronizedList(new ArrayList<>());
	protected IColumnarTranslator<T> translator;
	/**
	 * Volatile, so threads spinning in translate see the flag once the configuring thread sets it.
	 */
	protected volatile boolean isConfigured = false;
	/**
	 * In seconds, converted to milliseconds for the loop bound.
	 */
	protected int maxWaitHeaderTime = 10;
	
	/**
	 * Holds the reference file. It is set once through compareAndSet, so only that file's lines
	 * configure the header.
	 */
	protected AtomicReference<IFileInfo<?>> referenceFile = new AtomicReference<>();

	protected AHeaderTranslator() {
		this(null);
	}

	protected AHeaderTranslator(IColumnarTranslator<T> translator) {
		this.translator = translator;
	}

	@Override
	public T translate(ILineReader line) {
		long start = System.currentTimeMillis();
		// For example, with the default of 10, a line from a non-reference file retries for up to
		// 10000 ms while the reference file's header is being read.
		do {
			if(isConfigured(line)) {
				if(isHeaderLine(line)) {
					isSameHeader(line);
					return null;
				} else {
					return this.translator.translate(line);
				}	
			} else {
				// A configure call that returns false saves nothing, and the line is retried on
				// the next pass.
				if(isReferenceFile(line.getCurrentFile())) {
					// The header is saved under its own lock, so a thread that sees the translator
					// configured waits for it before checking for header lines.
					synchronized (header) {
						// Lines that configure the header yield no output, like header lines
						// checked later.
						if(configure(line)) {
							saveHeader(line);
							return null;
						}
					}
				}
			}
			Thread.yield();
		} while(System.currentTimeMillis() - start <= TimeUnit.SECONDS.toMillis(this.maxWaitHeaderTime));

		// After the timeout the line is logged as a failure and dropped by returning null.
		String m = MessageUtil.formMessage("Something went wrong when reading the header");
		logger.log(Level.SEVERE, m);
		return null;
	}

	protected void isSameHeader(final ILineReader lineReader) throws IxdaRoRuntimeException {
		// isHeaderLine has already checked that the index is below header.size(). Only as many
		// columns as the saved line holds are compared, so extra trailing columns pass.
		List<String> headerLine = header.get((int) lineReader.getLineIndex());
		for(int i = 0; i < headerLine.size(); i++) {
			if(!Objects.equals(headerLine.get(i), lineReader.read(i))) {
				throw new IxdaRoRuntimeException("Headers are not the same, verify header of file", lineReader.getCurrentFile().getFullName());
			}
		}
	}

	protected boolean isReferenceFile(IFileInfo<?> fileInfo) {
		IFileInfo<?> referenceInfo = referenceFile.get();
		if(referenceInfo != null) {
			return referenceInfo.equals(fileInfo);
		}

		// When threads race, only one wins the compareAndSet and logs. The others fall through and
		// compare against the winner's file.
		if(referenceFile.compareAndSet(null, fileInfo)) {
			if(logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "The reference configuration file is: " + fileInfo.getIdentifier());
			}
			return true;
		}
		
		return referenceFile.get().equals(fileInfo);
	}

	protected void saveHeader(final ILineReader line) {
		List<String> headerLine = Arrays.asList(line.readAll());
		this.header.add(headerLine);
	}

	protected boolean isHeaderLine(final ILineReader line) {
		long lineIndex = line.getLineIndex();
		return 0 <= lineIndex && lineIndex < header.size();
	}

	@Override
	public boolean isConfigured(ILineReader line) {
		return this.isConfigured;
	}

	@Override
	public abstract boolean configure(ILineReader line);

	public IColumnarTranslator<T> getTranslator() {
		return translator;
	}

	@Override
	public void setTranslator(IColumnarTranslator<T> translator) {
		this.translator = translator;
	}

	@Override
	public void setHeaderCheck(String headerCheck) {
		// Headers are detected by line index here, not by a control string.
		throw new UnsupportedOperationException("No need to set header check for this class");
	}

	@Override
	public Integer getColumnPosition(String columnName){
		return this.columnIndex.get(columnName);
	}	


	public int getMaxWaitHeaderTime() {
		return maxWaitHeaderTime;
	}
	
	/**
	 * <p>Max time (in seconds) to wait until header is found or CSV does not have a header.</p>
	 * 
	 * <p>Defualt value is <i>10 seconds</i></p>
	 * 
	 * @param maxWaitHeaderTime the maximum time (in seconds) to wait for header 
	 */
	public void setMaxWaitHeaderTime(int maxWaitHeaderTime) {
		this.maxWaitHeaderTime = maxWaitHeaderTime;
	}
}
