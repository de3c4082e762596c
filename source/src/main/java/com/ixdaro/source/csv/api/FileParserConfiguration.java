package com.ixdaro.source.csv.api;

import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;

import java.nio.charset.Charset;
import java.util.logging.Logger;

/**
 * Concrete implementation of the {@link IFileParserConfiguration}
 * <p>
 * This class may be extended to allow the parsing of a specific kind of files.
 */
@Deprecated(since = "6.1.1", forRemoval = true)
public class FileParserConfiguration implements IFileParserConfiguration {
    /**
     * Both loggers are passed to the LoggerSwitcher calls in createCharset.
     */
    private static final Logger OLD_LOGGER = Logger.getLogger(FileParserConfiguration.class.getName());
    private static final Logger LOGGER = SourceLoggerConstants.CSV_LOGGER;
    /**
     * The number of lines to be skipped at the beginning of the file when loading. E.g. with a startLineIdx=5, the parser will start loading rows at line 6 (index 5)
     */
    protected int numberSkippedLines;
    /**
     * Charset used by the parser
     */
    protected Charset charset;

    /**
     * Constructor using default Charset and no skipped lines.
     */
    public FileParserConfiguration() {
        // Uses the JVM default charset and starts loading at the first line.
        this(Charset.defaultCharset(), 0);
    }

    /**
     * Constructor
     *
     * @param charset A charset that must be used by the parser
     * @param numberSkippedLines the number of lines to skip at the beginning of the file (the first line is not a header line, no column schema is decided from it)
     */

    public FileParserConfiguration(final Charset charset, final int numberSkippedLines) {
        // Neither value is checked. A null charset or a negative count is stored as given.
        this.numberSkippedLines = numberSkippedLines;
        this.charset = charset;
    }

    @Override
    public Charset getCharset() {
        return this.charset;
    }

    @Override
    public int getNumberSkippedLines() {
        return this.numberSkippedLines;
    }

    @Override
    public void setNumberSkippedLines(final int nb) {
        this.numberSkippedLines = nb;
    }

    @Override
    public void setCharset(final Charset charset) {
        this.charset = charset;
    }

    /**
     * Set the charset used to parse the files associated to the source.
     *
     * @param charsetName The name of the charset to use
     * @see FileParserConfiguration#createCharset(String)
     */
    public void setCharsetName(final String charsetName) {
        // createCharset never returns null, so the charset is never cleared by this call.
        final Charset charset = this.createCharset(charsetName);
        this.setCharset(charset);
    }

    /**
     * Retrieves the charset to use to parse the file associated to this {@link FileParserConfiguration#getCharset()}
     *
     * @param charsetName The name of the charset to be returned.
     * @return The {@link Charset} corresponding to the given name, or {@link Charset#defaultCharset()} if the charsetName is set to {@code null} or is unknown.
     */
    public Charset createCharset(final String charsetName) {
        // A null name quietly gives the default charset. An unknown or illegal name is logged at
        // fine level with its exception and then falls through to the warning below.
        Charset tempCharset = null;
        if (charsetName == null) {
            tempCharset = Charset.defaultCharset();
        } else {
            try {
                tempCharset = Charset.forName(charsetName);
            } catch (final Exception e) {
                LoggerSwitcher.fine(OLD_LOGGER, LOGGER,
                        () -> "Cannot find requested charset '" + charsetName + "'", e);
            }
        }
        // Only reached after a failed lookup. The warning names the default charset and lists all
        // available charsets before falling back.
        if (tempCharset == null) {
            LoggerSwitcher.warning(OLD_LOGGER, LOGGER, () -> MessageUtil.formMessage(
                    "Charset is undefined. Automatically switching to default Charset ({0})."
                            + " Available Charset are : {1}.",
                    new Object[] {Charset.defaultCharset().name(), Charset.availableCharsets().toString()}));
            tempCharset = Charset.defaultCharset();
        }
        return tempCharset;
    }
}
