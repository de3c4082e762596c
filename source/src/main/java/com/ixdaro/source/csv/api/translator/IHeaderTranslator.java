package com.ixdaro.source.csv.api.translator;

import com.ixdaro.source.csv.api.IColumnarTranslator;
import com.ixdaro.source.csv.api.ILineReader;

/**
 * A ITranslator to transform a line into a Java Object according to an underlying set of calculators
 * based on a header information.
 *
 * @param <T> the type of objects returned by the translator
 * @deprecated since 6.1.1, make this responsibility within the translator.
 */
@Deprecated(since = "6.1.1", forRemoval = true)
public interface IHeaderTranslator<T> extends IColumnarTranslator<T> {

	/**
	 * Process a line of configuration with the relevant header configuration.
	 * @param line
	 * @return true if the configuration has been applied in the configuration process.
	 */
	boolean configure(ILineReader line);

	/**
	 * Check if the currently loaded files have been already configured. This function should tell if
	 * the configuration can be executed or not.
	 *
	 * @param line current line under process during the configuration process.
	 * @return true if the given line is already configured.
	 */
	boolean isConfigured(ILineReader line);

	/**
	 * Set the underlying translator in an instanciation phase.
	 * @param underlying to be executed by the header translator
	 */
	void setTranslator(IColumnarTranslator<T> underlying);
}
