package com.ixdaro.source.csv.api.translator;

import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.common.api.impl.ATranslator;
import com.ixdaro.source.csv.api.IColumnarTranslator;
import com.ixdaro.source.csv.api.IFileInfo;
import com.ixdaro.source.csv.api.ILineReader;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * Abstract class to make translations with header configuration.
 *
 * @param <T> the type of objects returned by the translator
 */
public abstract class AHeaderTranslator<T>
		extends ATranslator<ILineReader, T, ILineReader> implements IHeaderTranslator<T> {

	@Deprecated(since = "6.1.9", forRemoval = true)
	protected static final Logger logger = Logger.getLogger(AHeaderTranslator.class.getName());

	protected static final int COLUMN_NAMES_IDX = 0;
	protected static final int COLUMN_TYPES_IDX = 1;
	protected static final int COLUMN_DEF_IDX = 2;

	/**
	 * Used to capture the headers of files during the parallel topic initialization.
	 */
	protected final List<List<String>> header = Collections.synchronizedList(new ArrayList<>());
	/**
	 * The translator to apply on the rest of the line after the header configuration.
	 */
	protected IColumnarTranslator<T> translator;
	protected volatile boolean isConfigured = false;
	protected int maxWaitHeaderTime;
	private static final int DEFAULT_MAX_WAIT_HEADER_TIME = 10;

	protected AtomicReference<IFileInfo<?>> referenceFile = new AtomicReference<>();

	/**
	 * Constructor.
	 *
	 * @deprecated since 6.1.1 use {@link #AHeaderTranslator(IColumnarTranslator)}
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	protected AHeaderTranslator() {
		this(null);
	}

	protected AHeaderTranslator(final IColumnarTranslator<T> translator) {
		this(translator, DEFAULT_MAX_WAIT_HEADER_TIME);
	}

	protected AHeaderTranslator(final IColumnarTranslator<T> translator, final int maxWaitHeaderTime) {
		this.translator = translator;
		this.maxWaitHeaderTime = maxWaitHeaderTime;
	}

	/**
	 * Translate the values of a line to an array of objects by configuring a translator according to
	 * the header.
	 *
	 * @param line
	 * @return the translation of the line, null if the line is a header, if the headers are not the
	 *     same or if there is not any value.
	 */
	@Override
	public T translate(final ILineReader line) {
		final long start = System.nanoTime();
		do {
			if (isConfigured(line)) {
				if (isHeaderLine(line)) {
					isSameHeader(line);
					return null;
				}
				return translator.translate(line);

			} else {
				if (isReferenceFile(line.getCurrentFile())) {
					synchronized (header) {
						if (configure(line)) {
							saveHeader(line);
							return null;
						}
					}
				}
				Thread.yield();
			}
		} while (System.nanoTime() - start <= TimeUnit.SECONDS.toNanos(maxWaitHeaderTime));
		final String m =
				MessageUtil.formMessage("Something went wrong when reading the header", new Object[0]);
		LoggerSwitcher.severe(logger, SourceLoggerConstants.CSV_LOGGER, () -> m);
		return null;

	}

	/**
	 * Verify if the headers are the same.
	 *
	 * @throws IxdaRoRuntimeException if the headers are not the same
	 */
	protected void isSameHeader(final ILineReader lineReader) throws IxdaRoRuntimeException {
		final List<String> headerLine = header.get((int) lineReader.getLineIndex());
		for (int i = 0; i < headerLine.size(); i++) {
			if (!Objects.equals(headerLine.get(i), lineReader.read(i))) {
				throw new IxdaRoRuntimeException(
						"Headers are not the same, verify header of file",
						new Object[] {lineReader.getCurrentFile().getFullName()});
			}
		}

	}

	/**
	 * Check if the current fileInfo is the reference one. Additional overriding can be added for
	 * configurations that accept multiple file headers.
	 *
	 * @param fileInfo
	 * @return
	 */
	protected boolean isReferenceFile(final IFileInfo<?> fileInfo) {
		final IFileInfo<?> referenceInfo = referenceFile.get();
		if (referenceInfo != null) {
			return referenceInfo.equals(fileInfo);
		}
		if (referenceFile.compareAndSet(null, fileInfo)) {
			LoggerSwitcher.info(logger, SourceLoggerConstants.CSV_LOGGER,
					() -> "The reference configuration file is: " + fileInfo.getIdentifier());
			return true;
		}
		return referenceFile.get().equals(fileInfo);
	}

	/**
	 * Save the currently read header into the header list
	 *
	 * @param line
	 */
	protected void saveHeader(final ILineReader line) {
		final List<String> headerLine = Arrays.asList(line.readAll());
		header.add(headerLine);
	}

	/**
	 * Does this line correspond to a header
	 *
	 * @param line
	 * @return
	 */
	protected boolean isHeaderLine(final ILineReader line) {
		final long lineIndex = line.getLineIndex();
		return 0L <= lineIndex && lineIndex < header.size();
	}

	/**
	 * Is the translator configured according to the header columns.
	 *
	 * @deprecated since 6.1.1, this responsibility must be set in the translator.
	 */
	@Override
	@Deprecated(since = "6.1.1", forRemoval = true)
	public boolean isConfigured(final ILineReader line) {
		return isConfigured;
	}

	/**
	 * Configure the translator according to the header columns.
	 *
	 * @deprecated since 6.1.1, choose and defined another configuration way within the translator.
	 */
	@Override
	@Deprecated(since = "6.1.1", forRemoval = true)
	public abstract boolean configure(final ILineReader line);

	/**
	 * Getter of the translator.
	 *
	 * @return the applied translator
	 */
	public IColumnarTranslator<T> getTranslator() {
		return translator;
	}

	/**
	 * Set the translator to apply on the rest of the line after the header configuration.
	 *
	 * @param translator the translator to set
	 * @deprecated since 6.1.1 choose a configuration responsibility within the translator and do it
	 *     at the creation of the translator.
	 */
	@Override
	@Deprecated(since = "6.1.1", forRemoval = true)
	public void setTranslator(final IColumnarTranslator<T> translator) {
		this.translator = translator;
	}

	/**
	 * Set the control header.
	 *
	 * @param headerCheck
	 */
	@Override
	public void setHeaderCheck(final String headerCheck) {
		throw new UnsupportedOperationException("No need to set header check for this class");
	}

	/**
	 * Gets the column index.
	 *
	 * @param columnName the name of the column searched
	 * @return the column index if found, null otherwise
	 */
	@Override
	public Integer getColumnPosition(final String columnName) {
		return translator.getColumnIndexes().get(columnName);
	}

	/**
	 * Getter of maxWaitHeaderTime, defined as 10 second by default
	 *
	 * @return maxWaitHeaderTime
	 */
	public int getMaxWaitHeaderTime() {
		return maxWaitHeaderTime;
	}

	/**
	 * Setter of maxWaitHeaderTime, defined as 10 second by default
	 *
	 * @param maxWaitHeaderTime
	 * @deprecated since 6.1.1 choose the value of max time at creation and with the constructor
	 */
	@Deprecated(since = "6.1.1", forRemoval = true)
	public void setMaxWaitHeaderTime(final int maxWaitHeaderTime) {
		this.maxWaitHeaderTime = maxWaitHeaderTime;
	}
}
