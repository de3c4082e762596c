/*
 * Splits the lines of one buffered parser task into fields and hands each parsed line to the
 * channel's message. parse visits the buffer's lines from the read start to the read limit by the
 * read step. For each line it records field start/end offsets, checks the field count against the
 * configured column count, and moves doubled-quote positions into a reused LineReader before
 * appending that reader to one message chunk. A failure in splitting or in the count checks goes
 * to onParsingFailed, and a failure while filling or appending the reader goes to
 * onTranslationFailure; either way the loop goes on to the next line. The chunk is appended to the
 * message once, after the loop, and the time this takes is reported apart from the parsing time.
 */
package com.ixdaro.source.csv.internal.parser.impl;

import com.ixdaro.source.common.api.IMessage;
import com.ixdaro.source.common.api.IMessageChunk;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.csv.api.CsvParserReadingInfo;
import com.ixdaro.source.csv.api.IFileInfo;
import com.ixdaro.source.csv.api.ILineReader;
import com.ixdaro.source.csv.api.ParsingException;
import com.ixdaro.source.csv.api.TranslationException;
import com.ixdaro.source.csv.api.observability.CsvLineParsingFailure;
import com.ixdaro.source.csv.internal.parser.IParser;
import com.ixdaro.source.csv.internal.parser.IParserResource;
import com.ixdaro.source.csv.internal.parser.IParserTask;
import com.ixdaro.source.csv.internal.reporting.anomaly.CsvNotEnoughColumnsAnomaly;
import com.ixdaro.source.csv.internal.reporting.anomaly.CsvTooManyColumnsAnomaly;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.observability.api.health.IHealthEventDispatcher;

import gnu.trove.list.array.TIntArrayList;

import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parser for a task (a buffer of lines).
 */
public class Parser implements IParser {

  /**
   * Both loggers are passed together to every LoggerSwitcher call in this class.
   */
  private static final Logger OLD_LOGGER = Logger.getLogger(Parser.class.getName());
  private static final Logger LOGGER = SourceLoggerConstants.CSV_LOGGER;

  /** {@inheritDoc} */
  @Override
  public <I> ParserResult<I> parse(
          IParserTask<I> parserTask, IParserResource parserResource, CsvParserReadingInfo readInfo) {
    // The parsing time runs from here until the chunk is appended to the message, so it includes
    // waiting for the initial state.
    long start = System.nanoTime();
    // Only the concrete task and resource types are accepted; any other implementation fails here
    // with a ClassCastException.
    final ParserTask<I> task = (ParserTask<I>) parserTask;
    final ParserResource resource = (ParserResource) parserResource;
    final ChannelTask<I, ? extends IFileInfo<I>> channel = task.parent;
    final ParserContext<I> ctx = channel.parent.context;

    final CharBuffer cbuf = resource.getCharBuffer();
    final int dataLength = cbuf.length();
    // data is the buffer's backing array, so the resource's line start and end offsets index into
    // it directly.
    final char[] data = cbuf.array();
    final int lineCount = resource.getLineCount();
    final char separator = ctx.getConfiguration().getSeparator();
    final boolean acceptOverflowingLines = ctx.getConfiguration().getAcceptOverflowingLines();
    final boolean acceptIncompleteLines = ctx.getConfiguration().getAcceptIncompleteLines();
    final int expectedColumnCount = ctx.getConfiguration().getColumnCount();

    // Field k of the current line is stored at [2k] (start) and [2k+1] (end, exclusive); with 3
    // expected columns the array has 6 slots, and fields beyond the expected count are counted but
    // not stored.
    final int[] currentLine = new int[2 * expectedColumnCount];
    final ParserTaskInitialState initialState;
    try {
      // get() may block and may throw; an interruption restores the thread's interrupt flag before
      // being wrapped in an unchecked exception.
      initialState = (ParserTaskInitialState) task.parserInitialState.get();
    } catch (Exception e) {
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      throw new IxdaRoRuntimeException(
              "An error occurred while retrieving the line countof the previous task", e);
    }
    // firstLine is added to the buffer-relative line index to give the index passed to the reader.
    final long firstLine = initialState.getFirstLine();

    final LineReader reader = resource.getLineReader(ctx.getConfiguration());
    // One reader is reused for every line of this task, so each line's data must be set on it
    // before it is appended.
    reader.reset(task.parent.channelInfo, data, task.report);
    // The chunk collects the appended lines of the whole task and is handed to the message only
    // after the loop.
    final IMessageChunk<ILineReader> chunk = channel.getMessage().newChunk();
    int usedLines = 0;

    final boolean processQuotes = ctx.getConfiguration().getProcessQuotes();
    // Each column gets a quote-position list, created lazily the first time an inner quote appears
    // in that column.
    final TIntArrayList[] doubleQuotes = processQuotes ? new TIntArrayList[expectedColumnCount] : null;

    // With read start 1, step 2 and limit 6, the lines visited are 1, 3 and 5.
    for (int line = readInfo.getReadStart(); line < readInfo.getReadLimit(); line += readInfo.getReadStep()) {
      final int lineStart = resource.getLineStart(line);
      final int lineEnd = resource.getLineEnd(line);

      try {
        int nbColumnsParsed;

        // Resetting to -1 leaves columns that a short line does not reach at -1 instead of holding
        // the previous line's offsets.
        Arrays.fill(currentLine, -1);
        // Set before the scan, so a line that fails is reported under its own index
        reader.setLineData(firstLine + line, currentLine);
        if (processQuotes) {
          // Drop quote positions left over from a line that failed before they were consumed
          for (TIntArrayList doubleQuote : doubleQuotes) {
            if (doubleQuote != null) {
              doubleQuote.resetQuick();
            }
          }
          nbColumnsParsed =
              parseColumnsWithQuotesProcessing(
                  channel,
                  data,
                  separator,
                  expectedColumnCount,
                  currentLine,
                  lineStart,
                  lineEnd,
                  doubleQuotes);
        } else {
          nbColumnsParsed =
              parseColumnsWithoutQuotesProcessing(
                  channel, data, separator, expectedColumnCount, currentLine, lineStart, lineEnd);
        }

        // The anomaly is registered whether or not the line is accepted, and it uses the
        // buffer-relative line index; a thrown exception reaches the outer catch, so the line is
        // skipped and the loop continues.
        if (nbColumnsParsed > expectedColumnCount) {
          if (task.report != null) {
            task.report.registerAnomaly(
                new CsvTooManyColumnsAnomaly(
                    line, expectedColumnCount, nbColumnsParsed, acceptOverflowingLines));
          }
          if (!acceptOverflowingLines) {
            throw new IllegalStateException(
                getErrorMessage(
                    channel.channelInfo.getFullName(),
                    expectedColumnCount,
                    nbColumnsParsed,
                    line,
                    new String(data, lineStart, lineEnd - lineStart)));
          } else if (LoggerSwitcher.isLoggable(OLD_LOGGER, LOGGER, Level.FINE)) {
            // The copy is needed because the lambda can capture only an effectively final
            // variable, and the loop variable is not.
            final int loggableLine = line;
            LoggerSwitcher.fine(
                OLD_LOGGER,
                LOGGER,
                () ->
                    getErrorMessage(
                        channel.channelInfo.getFullName(),
                        expectedColumnCount,
                        nbColumnsParsed,
                        loggableLine,
                        new String(data, lineStart, lineEnd - lineStart)));
          }
        } else if (nbColumnsParsed < expectedColumnCount) {
          // An accepted incomplete line keeps -1 offsets for its missing columns and logs nothing.
          if (task.report != null) {
            task.report.registerAnomaly(
                new CsvNotEnoughColumnsAnomaly(
                    line, expectedColumnCount, nbColumnsParsed, acceptIncompleteLines));
          }
          if (!acceptIncompleteLines) {
            throw new IllegalStateException(
                getErrorMessage(
                    channel.channelInfo.getFullName(),
                    expectedColumnCount,
                    nbColumnsParsed,
                    line,
                    new String(data, lineStart, lineEnd - lineStart)));
          }
        } else if (LoggerSwitcher.isLoggable(OLD_LOGGER, LOGGER, Level.FINE)) {
          final int loggableLine = line;
          LoggerSwitcher.fine(
              OLD_LOGGER,
              LOGGER,
              () ->
                  getErrorMessage(
                      channel.channelInfo.getFullName(),
                      expectedColumnCount,
                      nbColumnsParsed,
                      loggableLine,
                      new String(data, lineStart, lineEnd - lineStart)));
        }

        try {
          reader.setLineData(firstLine + line, currentLine);
          if (processQuotes) {
            // Moves this line's doubled-quote positions into the reader and empties the lists for
            // the next line.
            computeRemovalChars(reader, doubleQuotes);
          }

          // usedLines counts only the lines whose append returns true.
          if (chunk.append(reader)) {
            usedLines++;
          }
        } catch (Exception e) {
          // Exceptions from this block are handled here as translation failures and never reach
          // the outer catch.
          onTranslationFailure(e, reader, channel.getMessage());
        }

      } catch (Throwable t) {
        // Catching Throwable also covers the AssertionErrors thrown by the scanners' asserts; an
        // error raised while reporting is only logged.
        try {
          onParsingFailed(t, reader, data, lineStart, lineEnd, channel.getMessage());
        } catch (Exception ex) {
          LoggerSwitcher.warning(OLD_LOGGER, LOGGER, () -> "Exception while handling error.", ex);
        }
      }
    }

    // The logged count is the resource's line count, not the number of lines visited with the read
    // step.
    LoggerSwitcher.fine(
        OLD_LOGGER,
        LOGGER,
        () ->
            "Parsed " + lineCount + " lines (" + dataLength + " characters)  , for subject '"
                + channel.channelInfo.getFullName() + "'");
    final long parsingTime = System.nanoTime() - start;
    channel.getMessage().append(chunk);
    final long elapsed = System.nanoTime() - start;
    // If parsing ends 40 ms after start and the append ends at 55 ms, parsingTime is 40 ms and
    // publishingTime is 15 ms.
    final long publishingTime = elapsed - parsingTime;
    return new ParserResult<>(
            task.parent.channelInfo, usedLines, lineCount, dataLength, parsingTime, publishingTime);
  }

  protected static String getErrorMessage(
      final String filename,
      final int colExp,
      final int colAct,
      final int lineNumber,
      final String line) {

    // The label depends only on the comparison: 5 columns found against 3 expected gives
    // "Overflowing"; any count not above the expected one gives "Incomplete".
    return String.format(
        "%s line found while parsing line %d of file %s."
            + "Parser found %d columns instead of %d. Line was: %s",
        colAct > colExp ? "Overflowing" : "Incomplete",
        lineNumber,
        filename,
        colAct,
        colExp,
        line);
  }

  /**
   * Parse the data of a single line of csv. The handling of quotes (removal & double quotes) will
   * not be done.
   *
   * @param channelTask the channel information
   * @param data the whole data buffer
   * @param separator the expected separator when parsing
   * @param expectedColumnCount the expected number of column
   * @param fieldsStartEndIndexes the parsing output. An array of size 2*number_of_fields. For each
   *     field, one index for start and end.
   * @param lineStart the start of the line
   * @param lineEnd the end of the line
   * @return the number of columns parsed
   */
  protected <I> int parseColumnsWithoutQuotesProcessing(
      final ChannelTask<I, ? extends IFileInfo<I>> channelTask,
      final char[] data,
      final char separator,
      final int expectedColumnCount,
      final int[] fieldsStartEndIndexes,
      final int lineStart,
      final int lineEnd) {

    // Every separator closes a field and the last field always closes at lineEnd, so the result is
    // the separator count plus one; an empty line yields one empty field.
    int nbColumnsParsed = 0;
    int position = lineStart;
    for (int i = lineStart; i < lineEnd; i++) {
      final char c = data[i];

      // This check runs only when assertions are enabled; the caller must pass a line that has
      // already been split off without its line breaks.
      assert '\r' != c && '\n' != c : "End of line character detected in the middle of a line. Parser configuration expects "
          + expectedColumnCount
          + " columns for "
          + channelTask.channelInfo
          + ". The line is "
          + new String(data, lineStart, lineEnd - lineStart);

      if (separator == c) {
        if (nbColumnsParsed < expectedColumnCount) {
          // For "a,b,c" starting at 0 with 3 expected columns, the pairs become (0,1), (2,3) and
          // (4,5), and 3 is returned.
          fieldsStartEndIndexes[nbColumnsParsed << 1] = position;
          fieldsStartEndIndexes[(nbColumnsParsed << 1) + 1] = i;
        }

        nbColumnsParsed++;
        position = i + 1;
      }
    }

    // The trailing field is stored only if a slot is left for it, but it is always counted.
    if (nbColumnsParsed < expectedColumnCount) {
      fieldsStartEndIndexes[nbColumnsParsed << 1] = position;
      fieldsStartEndIndexes[(nbColumnsParsed << 1) + 1] = lineEnd;
    }
    nbColumnsParsed++;

    return nbColumnsParsed;
  }

  /**
   * Parse the data of a single line of csv. The handling of quotes (removal & double quotes will be
   * done when parsing.)
   *
   * @param channelTask the channel information
   * @param data the whole data buffer
   * @param separator the expected separator when parsing
   * @param expectedColumnCount the expected number of column
   * @param fieldsStartEndIndexes the parsing output. An array of size 2*number_of_fields. For each
   *     field, one index for start and end.
   * @param lineStart the start of the line
   * @param lineEnd the end of the line
   * @param doubleQuotesIndexes the parsing output containing a list of the index of double quotes
   *     indexes (Starting at zero).
   * @return the number of columns parsed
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

    /*
     * The end of line shouldn't be a problem here
     * as we stick to reading "logical" lines instead of raw lines.
     */
    boolean quoteOpen = false, fieldQuoted = false;
    // A field counts as quoted only when a quote is its first character; each quote toggles
    // quoteOpen, and separators seen while quoteOpen is true do not end a quoted field.
    int nbColumnsParsed = 0;
    int fieldStartIndex = lineStart;

    for (int i = lineStart; i < lineEnd; i++) {
      final char c = data[i];

      // Line breaks are tolerated only inside an open quote.
      assert quoteOpen || '\r' != c && '\n' != c : "End of line character detected in the middle of a line. Parser configuration expects "
          + expectedColumnCount
          + " columns for "
          + channelTask.channelInfo
          + ". The line is "
          + new String(data, lineStart, lineEnd - lineStart);

      // Quotes in columns beyond the expected count are ignored, so those columns are split at
      // every separator.
      if ('"' == c && nbColumnsParsed < expectedColumnCount) {
        // In a quoted field, every quote after the opening one is recorded, including the closing
        // one, which is dropped when the field ends.
        if (fieldQuoted) {
          if (doubleQuotesIndexes[nbColumnsParsed] == null) {
            doubleQuotesIndexes[nbColumnsParsed] = new TIntArrayList();
          }
          doubleQuotesIndexes[nbColumnsParsed].add(i);
        }
        fieldQuoted = fieldQuoted || (i == fieldStartIndex);
        quoteOpen = !quoteOpen;
      } else if (separator == c) {
        // For "a""b",c at offset 0, the quotes at 2, 3 and 5 are recorded; at the comma the field
        // becomes (1,5), dropping both outer quotes, and position 5 is removed, leaving [2,3].
        if (fieldQuoted && !quoteOpen) {
          if (nbColumnsParsed < expectedColumnCount) {
            fieldsStartEndIndexes[nbColumnsParsed << 1] = (fieldStartIndex + 1);
            fieldsStartEndIndexes[(nbColumnsParsed << 1) + 1] = (i - 1);
          }
          fieldQuoted = false;
          if (doubleQuotesIndexes[nbColumnsParsed] != null) {
            doubleQuotesIndexes[nbColumnsParsed].removeAt(
                doubleQuotesIndexes[nbColumnsParsed].size() - 1);
          }
          nbColumnsParsed++;
          fieldStartIndex = i + 1;
        } else if (!fieldQuoted) {
          if (nbColumnsParsed < expectedColumnCount) {
            fieldsStartEndIndexes[nbColumnsParsed << 1] = (fieldStartIndex);
            fieldsStartEndIndexes[(nbColumnsParsed << 1) + 1] = (i);
          }
          nbColumnsParsed++;
          fieldStartIndex = i + 1;
        }
      }
    }

    // If fieldQuoted is still true here, it means the field ends with a quote
    if (fieldQuoted && !quoteOpen) {
      if (nbColumnsParsed < expectedColumnCount) {
        fieldsStartEndIndexes[nbColumnsParsed << 1] = (fieldStartIndex + 1);
        fieldsStartEndIndexes[(nbColumnsParsed << 1) + 1] = (lineEnd - 1);
      }
      if (doubleQuotesIndexes[nbColumnsParsed] != null) {
        doubleQuotesIndexes[nbColumnsParsed].removeAt(
            doubleQuotesIndexes[nbColumnsParsed].size() - 1);
      }
      nbColumnsParsed++;
    } else if (!fieldQuoted) {
      if (nbColumnsParsed < expectedColumnCount) {
        fieldsStartEndIndexes[nbColumnsParsed << 1] = (fieldStartIndex);
        fieldsStartEndIndexes[(nbColumnsParsed << 1) + 1] = (lineEnd);
      }
      nbColumnsParsed++;
    }

    // The unclosed-quote exception is caught in parse and reported as a parsing failure for this
    // line.
    if (quoteOpen) {
      throw new IllegalStateException(
          "Double-quote not closed detected. The line is "
              + new String(data, lineStart, lineEnd - lineStart));
    }

    return nbColumnsParsed;
  }

  /**
   * Message about some parsing issue.
   */
  protected void onParsingFailed(
      Throwable t,
      final ILineReader currentReader,
      final char[] parsedData,
      final int lineStart,
      final int lineEnd,
      IMessage<? extends IFileInfo<?>, ILineReader> message) {
    // The raw line text is taken from the buffer, since the reader may not hold complete fields
    // when parsing fails.
    final String line = new String(parsedData, lineStart, lineEnd - lineStart);
    // The health event is dispatched before the error goes to the message, and the message is not
    // closed, so later lines are still appended.
    IHealthEventDispatcher.onEvent(
        new CsvLineParsingFailure(
            currentReader.getCurrentFile().getFullName(), line, currentReader.getLineIndex(), t));

    final String msg =
        "An exception occurred during a parsing of file "
            + currentReader.getCurrentFile()
            + " at line "
            + currentReader.getLineIndex()
            + ". line="
            + line;
    message.onError(new ParsingException(msg, t));
  }

  /**
   * Message about some translation issue.
   */
  protected void onTranslationFailure(
      Exception e,
      final ILineReader currentReader,
      IMessage<? extends IFileInfo<?>, ILineReader> message) {
    // By this point the line has been split, so its text is the reader's fields rendered as an
    // array string.
    final String line = Arrays.toString(currentReader.readAll());
    IHealthEventDispatcher.onEvent(
        new CsvLineParsingFailure(
            currentReader.getCurrentFile().getFullName(), line, currentReader.getLineIndex(), e));
    final String msg =
        MessageUtil.formMessage(
            "The parsing of line #{0} failed in source: {1}, text: {2}",
            new Object[] {currentReader.getLineIndex(), currentReader.getCurrentFile(), line});
    message.onError(new TranslationException(msg, e));
  }

  /**
   * If there are quotes inside the fields, there are removals. First, we remove the quotes around
   * the field, and then, we remove one of the double quote.
   *
   * @param reader the line reader
   * @param doubleQuotes the list of double quotes position
   */
  protected void computeRemovalChars(LineReader reader, TIntArrayList[] doubleQuotes) {
    // Every column index gets a value, either a copy of its positions or null, so nothing from the
    // previous line is left on the shared reader for that column.
    for (int i = 0; i < doubleQuotes.length; i++) {
      final TIntArrayList doubleQuote = doubleQuotes[i];
      if (doubleQuote != null && !doubleQuote.isEmpty()) {
        // Once the closing quote is dropped, doubled quotes come in pairs; [2,3] passes, while an
        // odd count such as [2] throws, and the caller reports it as a translation failure.
        if (doubleQuote.size() % 2 != 0) {
          throw new IllegalStateException(
              "There must be an even number of quotes inside the field");
        }

        // The reader gets a copy, so clearing the list right after lets it be reused for the next
        // line without changing what the reader holds.
        reader.setRemovalChars(i, new TIntArrayList(doubleQuote));
        doubleQuote.resetQuick();
      } else {
        reader.setRemovalChars(i, null);
      }
    }
  }
}
