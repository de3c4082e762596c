package com.selsaren.msg.csv.impl;

import com.selsaren.msg.csv.IFileParserConfiguration;

import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * {@link IFileParserConfiguration} implementation.
 *
 *
 */
public class FileParserConfiguration implements IFileParserConfiguration {

	private static final Logger logger = Logger.getLogger(FileParserConfiguration.class.getName());

	/**
	 * Number of skipped lines.
	 */
	protected int numberSkippedLines;

	/**
	 * Charset.
	 */
	protected Charset charset;

	/**
	 * Default constructor.
	 */
	public FileParserConfiguration() {
		// Defaults to the JVM default charset with no skipped lines.
		this(Charset.defaultCharset(), 0);
	}

	/**
	 * Defines the charset and the number of lines to be skipped in each file.<br>
	 */
	public FileParserConfiguration(Charset charset, int numberSkippedLines) {
		// Neither argument is validated: a null charset or a negative count is stored as given.
		this.numberSkippedLines = numberSkippedLines;
		this.charset = charset;
	}

	/**
	 * @return the charset
	 */
	@Override
	public Charset getCharset() {
		return this.charset;
	}

	@Override
	public int getNumberSkippedLines() {
		return this.numberSkippedLines;
	}

	@Override
	public void setNumberSkippedLines(int nb) {
		this.numberSkippedLines = nb;
	}

	@Override
	public void setCharset(Charset charset) {
		this.charset = charset;
	}

	/**
	 *
	 * Sets the charset for the current configuration.
	 *
	 * @param charsetName
	 */
	public void setCharsetName(String charsetName) {
		// An unknown name falls back to the default charset instead of throwing.
		Charset charset = createCharset(charsetName);
		setCharset(charset);
	}

	/**
	 * Attempts to determine the {@link Charset} from a recognized {@link String} code.
	 *
	 * @param charsetName
	 *            Name of the {@link Charset}
	 *
	 * @return The instance of Charset or {@link Charset#defaultCharset()} if no matching result
	 *         is found
	 *
	 */
	public Charset createCharset(String charsetName) {
		Charset charset = null;

		// A null name selects the default charset directly and logs no warning.
		if (charsetName == null) {
			charset = Charset.defaultCharset();
		} else {
			try {
				// An illegal or unsupported name throws here. It is logged only at FINE; the
				// WARNING below reports the fallback.
				charset = Charset.forName(charsetName);
			} catch (Exception e) {
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "Cannot find requested charset '" + charsetName + "'", e);
				}
			}
		}

		// Reached only when a non-null name could not be resolved. The warning lists every
		// available charset.
		if (charset == null) {
			logger.log(
					Level.WARNING,
					"Charset is undefined. Automatically switching to default Charset ({0}). Available Charset are : {1}.",
					new Object[] { Charset.defaultCharset().name(), Charset.availableCharsets().toString() });
			charset = Charset.defaultCharset();
		}

		return charset;
	}

}
