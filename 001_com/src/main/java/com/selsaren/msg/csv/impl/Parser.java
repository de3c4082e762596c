package com.selsaren.msg.csv.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.health.monitor.IHealthEventDispatcher;
import com.ixdaro.health.monitor.impl.CsvLineParsingFailure;
import com.ixdaro.msg.csv.reporting.anomaly.impl.CsvNotEnoughColumnsAnomaly;
import com.ixdaro.msg.csv.reporting.anomaly.impl.CsvTooManyColumnsAnomaly;
import com.selsaren.msg.IMessage;
import com.selsaren.msg.IMessageChunk;
import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.msg.csv.ILineReader;
import com.selsaren.msg.csv.IParser;
import com.selsaren.msg.csv.IParserResource;
import com.selsaren.msg.csv.IParserTask;
import com.selsaren.msg.csv.policy.impl.CsvParserReadingInfo;
import com.quartetfs.fwk.util.MessageUtil;

import gnu.trove.list.array.TIntArrayList;

import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Parser with support for:
 * <ol>
 *  <li>Batch parsing</li>
 *  <li>Zero-ary access patterns<br>&nbsp;&nbsp;
 *  (i.e., resulting data collections contain views, not materialized objects)</li>
 *  <li>Custom field separators and optional double-quote processing</li>
 * </ol>
 */
public class Parser implements IParser {

    private static final Logger logger = Logger.getLogger(Parser.class.getName());


    /**
     * Main scan loop for lines and fields
     */
    @Override
    public <I> ParserResult<I> parse(
            final IParserTask<I> parserTask,
            final IParserResource parserResource,
            final CsvParserReadingInfo readInfo) {
        final long start = System.nanoTime();

        // Extract the various configuration parameters
        final ParserTask<I> task = (ParserTask<I>) parserTask;
        // These casts only accept these two implementations; any other throws ClassCastException.
        final ParserResource resource = (ParserResource) parserResource;
        ChannelTask<I, ? extends IFileInfo<I>> channelTask = task.parent;
        ParserContext<I> ctx = channelTask.parent.context;
        CharBuffer cbuf = resource.getCharBuffer();
        char[] data = cbuf.array();
        int dataLength = cbuf.length();
        int lineCount = resource.getLineCount();
        char separator = ctx.getSeparator();
        boolean acceptOverflowingLines = ctx.getAcceptOverflowingLines();
        boolean acceptIncompleteLines = ctx.getAcceptIncompleteLines();
        // Sizes the reused field index array at two ints per expected column; extra columns are
        // counted but never stored.
        int expectedColumnCount = ctx.getColumnCount();

        // Initialize field start and end indexes
        final int[] currentLine = new int[2*expectedColumnCount];

        // Get the line count of the previous task.
        final ParserTaskInitialState initialState;
        try {
            // firstLine turns this task's local line numbers into absolute ones; any failure of
            // get is rethrown unchecked.
            initialState = task.parserInitialState.get();
        } catch (final Exception e) {
            throw new IxdaRoRuntimeException("An error occurred while retrieving the line countof the previous task", e);
        }

        final long firstLine = initialState.getFirstLine();

        // Get the LineReader from the resource
        final LineReader lineReader = resource.getLineReader(ctx);
        // Reset once per task, since every line handled here is a slice of the same data array.
        lineReader.reset(task.parent.channelInfo, data, task.report);

        // Message chunk
        final IMessageChunk<ILineReader> chunk = channelTask.getMessage().newChunk();
        int usedLines = 0;
        final boolean processQuotes = ctx.getProcessQuotes();
        // One list per column, created on the first recorded quote and reused across lines.
        final TIntArrayList[] doubleQuotes = processQuotes ? new TIntArrayList[expectedColumnCount] : null;

        // Parse and cut all lines of the readInfo
        for (int line = readInfo.getReadStart(); line<readInfo.getReadLimit(); line+=readInfo.getReadStep()) {
            int lineStart = resource.getLineStart(line);
            int lineEnd = resource.getLineEnd(line);

            try {

                // Clears the line array
                Arrays.fill(currentLine, -1);
                lineReader.setLineData(firstLine + line, currentLine);
                if (processQuotes) {
                    for (final TIntArrayList doubleQuote : doubleQuotes) {
                        if (doubleQuote != null) {
                            doubleQuote.resetQuick();
                        }
                    }
                }

                // currentLine was just filled with -1, so columns absent from a short line read as
                // empty rather than keeping the previous line's bounds.
                int nbColumnsParsed;
                if (processQuotes) {
                    nbColumnsParsed = parseColumnsWithQuotesProcessing(
                            channelTask, data, separator, expectedColumnCount, currentLine, lineStart, lineEnd, doubleQuotes);
                } else {
                    nbColumnsParsed = parseColumnsWithoutQuotesProcessing(
                            channelTask, data, separator, expectedColumnCount, currentLine, lineStart, lineEnd);
                }

                // The anomaly is registered whether or not the line is accepted. An accepted
                // overflowing line keeps only its first expectedColumnCount columns.
                if (nbColumnsParsed > expectedColumnCount) {
                    // if a report was requested, register the anomaly
                    if (task.report != null) {
                        task.report.registerAnomaly(
                                new CsvTooManyColumnsAnomaly(line, expectedColumnCount, nbColumnsParsed, acceptOverflowingLines)
                        );
                    }
                    if (!acceptOverflowingLines) {
                        // Thrown inside the outer try, so the line goes to onParsingFailed and the
                        // loop goes on with the next line.
                        throw new IllegalStateException(
                                getErrorMessage(
                                        channelTask.channelInfo.getFullName(),
                                        expectedColumnCount,
                                        nbColumnsParsed,
                                        line,
                                        new String(data, lineStart, lineEnd - lineStart)));
                    } else if (logger.isLoggable(Level.FINE)) {
                        // Built only when FINE is enabled, since the message copies the whole
                        // line.
                        logger.log(Level.FINE,
                                getErrorMessage(channelTask.channelInfo.getFullName(), expectedColumnCount, nbColumnsParsed, line, new String(data, lineStart, lineEnd - lineStart)));
                    }

                } else if (nbColumnsParsed < expectedColumnCount) {
                    if (task.report != null) {
                        task.report.registerAnomaly(
                                new CsvNotEnoughColumnsAnomaly(line, expectedColumnCount, nbColumnsParsed, acceptIncompleteLines)
                        );
                    }
                    // Accepted incomplete lines keep -1 bounds for absent columns, which the
                    // reader turns into empty fields.
                    if (!acceptIncompleteLines) {
                        throw new IllegalStateException(
                                getErrorMessage(
                                        channelTask.channelInfo.getFullName(),
                                        expectedColumnCount,
                                        nbColumnsParsed,
                                        line,
                                        new String(data, lineStart, lineEnd - lineStart)));
                    } else if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE,
                                getErrorMessage(
                                        channelTask.channelInfo.getFullName(),
                                        expectedColumnCount,
                                        nbColumnsParsed,
                                        line,
                                        new String(data, lineStart, lineEnd - lineStart)));
                    }
                }

                // Use the parsed values to feed the ILineReader
                try {
                    // firstLine + line is the absolute line index seen by readers and error
                    // reports.
                    lineReader.setLineData(firstLine + line, currentLine);
                    if (processQuotes) {
                        // Must come after setLineData and before append, because append may read
                        // fields and needs this line's removal chars.
                        computeRemovalChars(lineReader, doubleQuotes);
                    }
                    // A false result means the line was filtered out, and it is not counted in
                    // usedLines.
                    if (chunk.append(lineReader)) {
                        ++usedLines;
                    } // else line was filtered out
                } catch (final Exception e) {
                    // Failures after a successful scan, including odd quote counts from
                    // computeRemovalChars, count as translation failures.
                    onTranslationFailure(e, lineReader, channelTask.getMessage());
                }
            } catch (final Throwable t) {
                try {
                    // Also reached when onTranslationFailure itself throws. Catching Throwable
                    // includes AssertionError from the scan asserts.
                    onParsingFailed(t, lineReader, data, lineStart, lineEnd, channelTask.getMessage());
                } catch (final Exception e) {
                    // Only logged, so one bad line does not end the task.
                    logger.log(Level.WARNING, "Exception while handling error.", e);
                }
            }
        }

        if (logger.isLoggable(Level.FINE)) {
            IFileInfo<I> fileInfo = channelTask.channelInfo;
            // lineCount is the resource's total, not the number of lines this task read.
            logger.log(Level.FINE, "Parsed " + lineCount + " lines (" + dataLength + " characters)  , for subject '" + fileInfo.getFullName() + "'");
        }

        // Parsing time stops before the chunk is published; publishing time is the remainder.
        final long parsingTime = System.nanoTime()-start;

        // Publish the parse result
        channelTask.getMessage().append(chunk);

        final long elapsed = System.nanoTime()-start;
        final long publishingTime = elapsed - parsingTime;

        // Return the parse result to the worker thread
        return new ParserResult<>(
                task.parent.channelInfo,
                usedLines,
                lineCount,
                dataLength,
                parsingTime,
                publishingTime);
    }

    protected static String getErrorMessage(final String filename, final int colExp, final int colAct, final int lineNumber, String line) {
        // colAct above colExp reads "Overflowing", anything else "Incomplete".
        return String.format("%s line found while parsing line %d of file %s." +
                        "Parser found %d columns instead of %d. Line was: %s",
                colAct > colExp ? "Overflowing" : "Incomplete", lineNumber, filename, colAct, colExp, line);
    }

    /**
     * Parse all columns of a line, when quotes processing is disabled.
     *
     * @param channelTask used to extract the file name for error messages
     * @param data full data being parsed
     * @param separator field separator
     * @param expectedColumnCount the expected number of columns
     * @param fieldsStartEndIndexes array where to store the start and end offsets of the parsed columns.
     *                              The (<code>2 * expectedColumnCount</code>) first values are overwritten for
     *                              present columns, the remaining values are left unmodified.
     * @param lineStart offset into data of the line being parsed
     * @param lineEnd offset into data of the end of the line being parsed
     * @return nbColumnsParsed the actual number of columns parsed
     */
    protected <I> int parseColumnsWithoutQuotesProcessing(
            final ChannelTask<I, ? extends IFileInfo<I>> channelTask,
            final char[] data,
            final char separator,
            final int expectedColumnCount,
            final int[] fieldsStartEndIndexes,
            final int lineStart,
            final int lineEnd) {
        // Returns separators + 1. An empty line gives one column with start == end, and a trailing
        // separator adds an empty last column. Example: "a,b,,c" with 3 expected stores a, b and
        // the empty field, then returns 4.
        int nbColumnsParsed = 0;
        int position = lineStart;

        // Line scan loop
        for (int i=lineStart; i<lineEnd;++i) {
            final char c = data[i];

            // Assert that no EOL character is encountered within a line.
            assert (c != '\r' && c != '\n') :
                    "End of line character detected in the middle of a line. " +
                            "Parser configuration expects " + expectedColumnCount + " columns for " + channelTask.channelInfo + ". The line is " +
                            new String(data, lineStart, lineEnd - lineStart);

            if (c == separator) {
                // Columns past the expected count are counted but not stored, so the caller can
                // detect the overflow.
                if (nbColumnsParsed < expectedColumnCount) {
                    fieldsStartEndIndexes[nbColumnsParsed<<1] = position;
                    fieldsStartEndIndexes[(nbColumnsParsed<<1)+1] = i;
                }
                ++nbColumnsParsed;
                position = i+1;
            }
        }

        // The last field has no separator and runs to lineEnd.
        if (nbColumnsParsed < expectedColumnCount) {
            fieldsStartEndIndexes[nbColumnsParsed<<1] = position;
            fieldsStartEndIndexes[(nbColumnsParsed<<1)+1] = lineEnd;
        }
        ++nbColumnsParsed;

        return nbColumnsParsed;
    }

    /**
     * Parse all columns of a line, when quotes processing is enabled.
     *
     * @param channelTask used to extract the file name for error messages
     * @param data full data being parsed
     * @param separator field separator
     * @param expectedColumnCount the expected number of columns
     * @param fieldsStartEndIndexes array where to store the start and end offsets of the parsed columns.
     *                              The (<code>2 * expectedColumnCount</code>) first values are overwritten for
     *                              present columns, the remaining values are left unmodified.
     * @param lineStart offset into data of the line being parsed
     * @param lineEnd offset into data of the end of the line being parsed
     * @param doubleQuotesIndexes array in which to store the indexes of double quotes found on each column
     * @return nbColumnsParsed the actual number of columns parsed
     */
    protected <I> int parseColumnsWithQuotesProcessing(
            final ChannelTask<I, ? extends IFileInfo<I>> channelTask,
            final char[] data,
            final char separator,
            final int expectedColumnCount,
            final int[] fieldsStartEndIndexes,
            final int lineStart,
            final int lineEnd,
            final TIntArrayList[] doubleQuotesIndexes) {

        boolean quoteOpen = false;
        boolean fieldQuoted = false;
        int nbColumnsParsed = 0;

        int fieldStartIndex = lineStart;

        // Line scan loop
        for (int i=lineStart; i<lineEnd;++i) {
            final char c = data[i];

            // Assert that no EOL character is encountered within a line, outside of quotes.
            assert (quoteOpen || c != '\r' && c != '\n') :
                    "End of line character detected in the middle of a line. " +
                            "Parser configuration expects " + expectedColumnCount + " columns for " + channelTask.channelInfo + ". The line is " +
                            new String(data, lineStart, lineEnd - lineStart);

            // Quotes in columns past the expected count are ignored, so there separators always
            // split. A separator met while a quoted field's quote is open matches neither branch
            // below and stays in the field.
            if ('"' == c && nbColumnsParsed < expectedColumnCount) {
                if (fieldQuoted) {
                    // If the field was already opened in an open quote mode, this double quote will need some shifting
                    if (doubleQuotesIndexes[nbColumnsParsed] == null) {
                        doubleQuotesIndexes[nbColumnsParsed] = new TIntArrayList();
                    }
                    // Every quote in a quoted field after the opening one is recorded, the closing
                    // one included, so doubled quotes arrive as pairs.
                    doubleQuotesIndexes[nbColumnsParsed].add(i);
                }
                // A field is quoted only if its first char is a quote. A quote further inside an
                // unquoted field still toggles quoteOpen, so an odd number of them fails the line
                // below.
                fieldQuoted = fieldQuoted || i == fieldStartIndex;
                quoteOpen = !quoteOpen;
            } else if (separator == c) {
                // Field end
                if (fieldQuoted && !quoteOpen) {
                    // Closed quote
                    if (nbColumnsParsed < expectedColumnCount) {
                        // Bounds exclude the quotes: start after the opening one, end at the
                        // closing one just before the separator.
                        fieldsStartEndIndexes[nbColumnsParsed << 1] = fieldStartIndex+1;
                        fieldsStartEndIndexes[(nbColumnsParsed << 1) + 1] = i-1;
                    }
                    fieldQuoted = false;
                    // Removes the previous double quote that was not opened but that is necessary to mark quote-closing separator
                    if (doubleQuotesIndexes[nbColumnsParsed] != null) {
                        // fieldQuoted is only true while nbColumnsParsed < expectedColumnCount, so
                        // this index stays in range. The last entry is the closing quote, recorded
                        // like an escape.
                        doubleQuotesIndexes[nbColumnsParsed].removeAt(doubleQuotesIndexes[nbColumnsParsed].size()-1);
                    }
                    nbColumnsParsed++;
                    fieldStartIndex = i+1;
                } else if (!fieldQuoted) {
                    // Not quoted
                    if (nbColumnsParsed < expectedColumnCount) {
                        fieldsStartEndIndexes[nbColumnsParsed << 1] = fieldStartIndex;
                        fieldsStartEndIndexes[(nbColumnsParsed << 1) + 1] = i;
                    }
                    nbColumnsParsed ++;
                    fieldStartIndex = i+1;
                }
            }
        }

        if (fieldQuoted && !quoteOpen) { // Closed quoted field
            if (nbColumnsParsed < expectedColumnCount) {
                fieldsStartEndIndexes[nbColumnsParsed << 1] = fieldStartIndex+1;
                // The closing quote is taken to be the last char of the line.
                fieldsStartEndIndexes[(nbColumnsParsed << 1) + 1] = lineEnd-1;
            }
            // Removes the previous double quote that was not opened but that is necessary to mark quote-closing separator
            if (doubleQuotesIndexes[nbColumnsParsed] != null) {
                doubleQuotesIndexes[nbColumnsParsed].removeAt(doubleQuotesIndexes[nbColumnsParsed].size()-1);
            }
            nbColumnsParsed++;
        } else if (!fieldQuoted) { // non quoted field
            if (nbColumnsParsed < expectedColumnCount) {
                fieldsStartEndIndexes[nbColumnsParsed << 1] = fieldStartIndex;
                fieldsStartEndIndexes[(nbColumnsParsed << 1) + 1] = lineEnd;
            }
            nbColumnsParsed++;
        }

        // Checked after counting, so an unclosed quote fails the line even when the column count
        // matches.
        if (quoteOpen)  {
            throw new IllegalStateException("Double-quote not closed detected. The line is " +
                    new String(data, lineStart, lineEnd - lineStart));
        }

        return nbColumnsParsed;
    }

    /**
     * Hands the double quote indexes found in each field to the line reader as characters to remove,
     * then clears them for the next line.
     *
     * @param lineReader
     * @param doubleQuotes
     */
    protected void computeRemovalChars(final LineReader lineReader, TIntArrayList[] doubleQuotes) {
        // Each column gets either a copy or null, so removals from the previous line never carry
        // over.
        for (int i = 0; i<doubleQuotes.length; i++) {
            TIntArrayList doubleQuote = doubleQuotes[i];
            if (doubleQuote != null && doubleQuote.size() > 0) {
                if (doubleQuote.size() % 2 != 0) {
                    // Escapes come in pairs, so an odd count fails the line as a translation
                    // failure.
                    throw new IllegalStateException("There must be an even number of quotes inside the field");
                }
                // Copied because this list is cleared and refilled for the next line while the
                // reader keeps its own.
                lineReader.setRemovalChars(i, new TIntArrayList(doubleQuote));
                // resetQuick empties the list but keeps its capacity.
                doubleQuote.resetQuick();
            } else {
                lineReader.setRemovalChars(i, null);
            }
        }
    }

    /**
     * A parsing attempt led to an undetermined error.
     *
     * @param t the error or exception
     * @param currentReader ILineReader used for parsing which contains all necessary information.
     */
    protected void onParsingFailed(
            final Throwable t,
            final ILineReader currentReader,
            final char[] parsedData,
            final int lineStart,
            final int lineEnd,
            final IMessage<? extends IFileInfo<?>, ILineReader> message) {

        // Raw text of the line, separators and quotes included.
        final String line = new String(parsedData, lineStart, lineEnd - lineStart);
        IHealthEventDispatcher.onEvent(
                new CsvLineParsingFailure(
                        currentReader.getCurrentFile().getFullName(),
                        line,
                        currentReader.getLineIndex(),
                        t
                )
        );
        final String msg = "An exception occurred during a parsing of file "
                + currentReader.getCurrentFile()
                + " at line " + currentReader.getLineIndex()
                + ". line=" + line;
        // The error goes to the message, and the caller's loop then continues with the next line.
        message.onError(new ParsingException(msg, t));
    }

    /**
     * A line of data was correctly parsed but could not be translated.
     *
     * @param e An exception cause by the error.
     * @param currentReader ILineReader used for the translation containing all necessary information.
     */
    protected void onTranslationFailure(
            final Exception e,
            final ILineReader currentReader,
            final IMessage<? extends IFileInfo<?>, ILineReader> message) {

        // readAll materializes every field; if it throws, the caller's outer catch sends the line
        // to onParsingFailed.
        final String line = Arrays.toString(currentReader.readAll());
        IHealthEventDispatcher.onEvent(
                new CsvLineParsingFailure(
                        currentReader.getCurrentFile().getFullName(),
                        line,
                        currentReader.getLineIndex(),
                        e
                )
        );
        final String msg = MessageUtil
                .formMessage("The parsing of line #{0} failed in source: {1}, text: {2}",
                        currentReader.getLineIndex(),
                        currentReader.getCurrentFile(),
                        line);
        message.onError(new TranslationException(msg, e));
    }

}
