package com.ixdaro.source.csv.internal.parser.impl;

import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.csv.api.CsvParserReadingInfo;
import com.ixdaro.source.csv.api.IFileInfo;
import com.ixdaro.source.csv.internal.parser.IParserResource;
import com.ixdaro.source.csv.internal.parser.IParserTask;
import com.ixdaro.source.csv.internal.parser.channels.IReadableByteChannelHolder;
import com.ixdaro.source.csv.internal.reporting.CsvFileParsingReport;
import com.ixdaro.source.csv.internal.reporting.anomaly.CsvCharacterCodingError;
import com.ixdaro.tech.concurrency.internal.FutureValue;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

/**
 * This class holds all the code required to read data from a {@link ReadableByteChannel
 * channel} and parse data into records.
 * <p>
 * In particular it manages bytes decoding and {@link AbstractParser#parse(ParserTask,
 * ParserResource, CsvParserReadingInfo) calls} to the associated parser.
 */
public class ParserTask<I> implements IParserTask<I> {


	protected static final Logger OLD_LOGGER = Logger.getLogger(ParserTask.class.getName());
	/** A customizable logger. */
	protected static final Logger LOGGER = SourceLoggerConstants.CSV_LOGGER;

	/** The {@link ChannelTask parent channel task}. */
	protected final ChannelTask<I, ? extends IFileInfo<I>> parent;

	/**
	 * The last incomplete line read by the {@link ParserTask task} preceding this one on the same
	 * {@link IReadableByteChannelHolder holder}, if any.
	 *
	 * <p>
	 * The {@code initialBytes} of the first {@link ParserTask task} delivered to a given
	 * channel are set to {@code null}.
	 */
	protected final byte[] initialBytes;

	/** The consecutive number of this parser task. */
	public final long taskIndex;

	protected long readingTime = 0;
	protected long decodingTime = 0;
	protected long splittingTime = 0;
	/** Time spent by the parser task waiting for remaining content in chaining to previous task */
	protected long waitingTime = 0;

	/** Initial state handed over by the previous task. */
	protected final FutureValue<ParserTaskInitialState> parserInitialState;


	protected CsvFileParsingReport report;


	/**
	 * Creates a zero parser task.
	 *
	 * @param parent The parent channel task reading data and being read by successive {@link
	 *        ParserTask parser tasks}. The {@link ICsvParserConfiguration
	 *        configuration} will be retrieved from this holder.
	 */
	public ParserTask(final ChannelTask<I, ? extends IFileInfo<I>> parent) {
		this.parent = parent;
		this.initialBytes = null;
		this.taskIndex = 0;
		this.parserInitialState = new FutureValue<>();
		parserInitialState.set(new ParserTaskInitialState(0, null));
	}

	/**
	 * Creates a parser task that reads bytes from the channel.
	 *
	 * @param parent The parent channel task reading data and being read by successive {@link
	 *        ParserTask parser tasks}. The {@link ICsvParserConfiguration
	 *        configuration} will be retrieved from this holder.
	 * @param taskIndex The consecutive number of this parser task.
	 * @param parserInitialState The initial state handed over by the previous task.
	 * @param initialBytes The bytes which are left after in a partial line at the end of the
	 *        previously parsed part of the parent channel.
	 */
	public ParserTask(final ChannelTask<I, ? extends IFileInfo<I>> parent, final long taskIndex,
			final FutureValue<ParserTaskInitialState> parserInitialState, final byte[] initialBytes) {
		this.parent = parent;
		this.taskIndex = taskIndex;
		this.parserInitialState = parserInitialState;
		this.initialBytes = initialBytes;
	}



	@Override
	@SuppressWarnings("resource")
	public ParserResult<I> call() throws IOException, ExecutionException, InterruptedException {

		FutureValue<ParserTaskInitialState> nextTaskInitialState = null;
		try {

			final long start = System.nanoTime();


			// The current parser thread, which holds the resource
			final ParserThread thread = (ParserThread) Thread.currentThread();

			final IReadableByteChannelHolder channelHolder = parent.channel;
			final ParserContext<I> parserContext = parent.getParserContext();

			final Charset charset = parserContext.getConfiguration().getCharset();

			final EndOfLineManagement eol = parserContext.getEndOfLineManagement();
			// Get the resource corresponding to the parser thread
			final ParserResource resource = (ParserResource) thread.getResource();
			resource.setSeparator(parserContext.getConfiguration().getSeparator());

			final boolean processQuotes = parserContext.getConfiguration().getProcessQuotes();
			this.report = parent.parent.report;

			// If the parser policy is interrupted, there is no need to parse the file
			if(parserContext.getConfiguration().getParserPolicy().isInterrupted()){
				parent.reportEndOfChannel();
				return endWithEmptyResult();
			}

			// Reset the resource with the initial bytes left by the previous task
			resource.initialize(initialBytes, processQuotes);

			// Retrieve the channel
			final ReadableByteChannel channel = channelHolder.getOrOpenChannel();

			// Has the channel been closed because of too many failures elsewhere
			// in the pipeline
			if (!channel.isOpen()) {
				throw new IOException(
						MessageUtil.formMessage("The parsing of {0} stopped because channel is closed. This"
								+ " is most probably due to an earlier error in the parsing pipeline.",
								parent.channelInfo.getFullName()));
			}
			final ByteBuffer bbuf = resource.getByteBuffer();


			// Read a chunk of bytes from the channel, filling the entire resource if possible
			long nbRead = channel.read(bbuf);
			boolean eof = nbRead == -1;
			// While the channel is still open and the resource is not full (position is before limit)
			while (!eof && bbuf.hasRemaining()) {
				// Ask for the missing bytes
				int read = channel.read(bbuf);

				if (read == -1) {
					eof = true;
				} else {
					nbRead += read;
				}
			}


			// Starting decoding
			final long startDecoding = System.nanoTime();
			readingTime += startDecoding - start;


			bbuf.flip();

			if (nbRead > 0) {
				final long finalNbRead = nbRead;
				LoggerSwitcher.finest(OLD_LOGGER, LOGGER, () -> "Parser task #" + taskIndex + "Fetched " + finalNbRead
						+ " bytes from channel: " + parent.channelInfo);
			}

			/*
			 * Prepare for decoding. In particular set the position of the char buffer to a
			 * sufficiently high index so that some more characters can be prepended to the beginning of
			 * the buffer in case of unclosed double quotes.
			 */
			final CharBuffer cbuf = resource.clearCharBuffer();

			// If the end of the channel is reached, simply decode and return
			if (eof) {

				LoggerSwitcher.finer(OLD_LOGGER, LOGGER, () -> "Reached end of channel: " + parent.channelInfo);

				// If the parser is interrupted, end the task by reporting the end of the channel
				if(parserContext.getConfiguration().getParserPolicy().isInterrupted()){
					parent.reportEndOfChannel();
					return endWithEmptyResult();
				}

				// Decode the remaining bytes into characters
				decode(charset, bbuf, cbuf);
				// Notify end of channel so that following parse task know that the stream is terminated
				parent.reportEndOfChannel();

				final long stopDecoding = System.nanoTime();
				decodingTime += stopDecoding - startDecoding;

				if (processQuotes) {
					// Prepare the parse task with additional initial characters if any
					final long startWaiting = System.nanoTime();
					final char[] leftoverChars = parserInitialState.get().getAdditionalInitialChars();
					waitingTime += System.nanoTime() - startWaiting;
					resource.prependCharacters(leftoverChars);
				}

				// If the parser is interrupted, end the task
				if(parserContext.getConfiguration().getParserPolicy().isInterrupted()){
					parent.reportEndOfChannel();
					return endWithEmptyResult();
				}

				// Prepare the line structure of the buffer
				resource.stripCharBuffer(true);
				resource.flipCharBuffer();

				splittingTime += System.nanoTime() - stopDecoding;

				// Computing information from reading state
				final CsvParserReadingInfo readInfo = parserContext.getConfiguration().getParserPolicy().getInfo(
						resource.getLineCount(),
						parserInitialState.get().getFirstLine(),
						parserContext.getConfiguration().getNumberSkippedLines());

				// Parse the content of the buffer
				final ParserResult<I> result = parseIteration(resource, readInfo);

				result.setEndOfFile(true);
				if (nbRead != -1) {
					result.setByteCount(nbRead);
				}

				return enrichResult(result);

			}

			// Start to handle the data: create the next task with the truncated
			// trailing bytes
			nextTaskInitialState = new FutureValue<>();

			final byte[] truncatedBytes = eol.truncateBuffer(bbuf);
			final ParserTask<I> next = next(nextTaskInitialState, truncatedBytes);
			next.report = report;

			// Send the next task to continue reading the file
			parent.submit(next);



			// If the parser is interrupted, end the task by reporting the end of the channel
			if(parserContext.getConfiguration().getParserPolicy().isInterrupted()){
				parent.reportEndOfChannel();//The channel task has the information
				nextTaskInitialState.cancel();
				return endWithEmptyResult();
			}

			// Decode the bytes into characters
			decode(charset, bbuf, cbuf);

			decodingTime += System.nanoTime() - startDecoding;


			if (processQuotes) {


				// Prepare the parse task with additional initial characters if any
				final long startWaiting = System.nanoTime();
				final char[] leftoverChars = parserInitialState.get().getAdditionalInitialChars();
				waitingTime += System.nanoTime() - startWaiting;
				// Prepend additional initial characters if any so that the following parsers is able correctly parse the quoted values
				resource.prependCharacters(leftoverChars);
			}

			// If the parser is interrupted, end the task
			if(parserContext.getConfiguration().getParserPolicy().isInterrupted()){
				parent.reportEndOfChannel();
				nextTaskInitialState.cancel();
				return endWithEmptyResult();
			}


			// Strip the characters and return the additional initial
			// characters that correspond to unclosed quote
			final long startSplitting = System.nanoTime();
			final char[] additionalInitialChars = resource.stripCharBuffer(false);
			final long stopSplitting = System.nanoTime();
			splittingTime += stopSplitting - startSplitting;

			// Get the initial state from the previous thread to compute the reading state
			final long startWaiting = System.nanoTime();
			final ParserTaskInitialState initialState = parserInitialState.get();
			waitingTime += System.nanoTime() - startWaiting;
			final long firstLine = initialState.getFirstLine();
			final int lineCount = resource.getLineCount();


			final CsvParserReadingInfo readInfo = parserContext.getConfiguration().getParserPolicy()
					.getInfo(
							lineCount,
							firstLine,
							parserContext.getConfiguration().getNumberSkippedLines());

			// Cancel the next task initial state to stop here the reading if need be
			// Set the initial state of the next task
			// Notify the end of reading for which line the next parser task needs to start
			if (parserContext.getConfiguration().getParserPolicy().isInterrupted()) {
				nextTaskInitialState.cancel();
			} else {
				final int nextLineToRead = (int) (firstLine + lineCount);
				nextTaskInitialState
				.set(new ParserTaskInitialState(nextLineToRead, additionalInitialChars));
			}

			resource.flipCharBuffer();
			final ParserResult<I> result = parseIteration(resource, readInfo);
			result.setByteCount(nbRead);
			return enrichResult(result);
		} catch (final CancellationException cancel) {
			if (nextTaskInitialState != null) {
				nextTaskInitialState.cancel();
			}
			return endWithEmptyResult();
		} catch (final Exception e) {
			if (e instanceof InterruptedException) {
				// Restore the interrupted status
				Thread.currentThread().interrupt();
			}
			// Cancel the next task initial state
			if (nextTaskInitialState != null) {
				nextTaskInitialState.cancel();
			}
			throw e;
		}
	}

	/**
	 * Ends the task with an empty {@link ParserResult result}: this happen when the task is
	 * cancelled because the parsing should stop.
	 *
	 * @return An (almost) empty {@link ParserResult result}.
	 */
	protected ParserResult<I> endWithEmptyResult() {
		final ParserResult<I> result = new ParserResult<>(parent.channelInfo, 0, 0, 0, 0, 0);
		return enrichResult(result);
	}

	/**
	 * Decodes the {@link ByteBuffer byte buffer} into a {@link CharBuffer character buffer}.
	 *
	 * @param charset The {@link Charset} to use.
	 * @param bbuf The {@link ByteBuffer byte buffer} to perform the decoding on.
	 * @param cbuf The output {@link CharBuffer character buffer}.
	 * @throws IllegalStateException If the input {@link ByteBuffer byte buffer} is too big.
	 * @throws CharacterCodingException If any error occurs while performing the decoding.
	 */
	protected void decode(final Charset charset, final ByteBuffer bbuf, final CharBuffer cbuf)
			throws CharacterCodingException {
		final CharsetDecoder decoder = charset.newDecoder();

		checkNoErrorsWhileDecoding(decoder.decode(bbuf, cbuf, true));
		checkNoErrorsWhileDecoding(decoder.flush(cbuf));
	}

	/**
	 * Checks that no errors could have occurred while decoding.
	 *
	 * @param res The result of the decoding step.
	 * @throws CharacterCodingException If any error occurred while performing the decoding.
	 * @throws IllegalStateException If the output is too big for the provided {@link CharBuffer
	 *         buffer}.
	 */
	private void checkNoErrorsWhileDecoding(final CoderResult res) throws CharacterCodingException {
		if (res.isError()) {
			try {
				res.throwException();
			} catch (final CharacterCodingException e) {
				if(report != null){
					report.registerAnomaly(new CsvCharacterCodingError(e));
				}
				throw e;
			}
		}
		if (res.isOverflow()) {
			throw new IllegalStateException(
					"Insufficient space in the character buffer to hold the content decoded from the byte buffer");
		}
	}

	/** @return Parsing results. */
	protected ParserResult<I> parseIteration(final IParserResource parserResource,
			final CsvParserReadingInfo readInfo) {
		return parent.parser.parse(this, parserResource, readInfo);
	}

	protected ParserResult<I> enrichResult(final ParserResult<I> result) {
		result.setReadingTime(readingTime);
		result.setDecodingTime(decodingTime);
		result.setWaitingTime(waitingTime);
		result.setStrippingTime(splittingTime);
		if (report != null) {
			report.recordParserResult(result);
		}
		return result;
	}

	protected ParserTask<I> next(final FutureValue<ParserTaskInitialState> parserInitialState,
			final byte[] initialBytes) {
		return new ParserTask<>(parent, taskIndex + 1, parserInitialState, initialBytes);
	}
}
