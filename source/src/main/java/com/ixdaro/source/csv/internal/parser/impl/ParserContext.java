package com.ixdaro.source.csv.internal.parser.impl;

import com.ixdaro.source.common.api.IMessage;
import com.ixdaro.source.common.api.IMessageChannel;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.csv.api.ICsvDataProvider;
import com.ixdaro.source.csv.api.ICsvParserConfiguration;
import com.ixdaro.source.csv.api.ICsvSource;
import com.ixdaro.source.csv.api.IFileInfo;
import com.ixdaro.source.csv.api.ILineReader;
import com.ixdaro.source.csv.api.report.IParsingInfo;
import com.ixdaro.source.csv.internal.parser.channels.AlreadyOpenedChannelHolder;
import com.ixdaro.source.csv.internal.parser.channels.IReadableByteChannelHolder;
import com.ixdaro.source.csv.internal.reporting.CsvTopicParsingReport;
import com.ixdaro.tech.concurrency.internal.ICompletion;
import com.ixdaro.tech.concurrency.internal.ILatch;
import com.ixdaro.tech.concurrency.internal.Latch;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;

import java.io.InputStream;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * Main object used within the parser to keep the state of the parsing.
 *
 * @param <I> type of the identifier of the source provider
 */
public class ParserContext<I> {

  private static final Logger OLD_LOGGER = Logger.getLogger(ParserContext.class.getName());
  private static final Logger LOGGER = SourceLoggerConstants.CSV_LOGGER;

  /** Parser configuration */
  @Getter private final ICsvParserConfiguration configuration;
  /** Setup and state of the end of line, where agnostic of the file EOL is. */
  protected final EndOfLineManagement eol;
  protected final ParserThreadPool threadPool;
  @Getter protected final IMessageChannel<IFileInfo<I>, ILineReader> messageChannel;
  protected long creationTime;
  protected final ICsvSource<I> parentSource;
  /** statistics on the total amount of bytes read */
  protected final AtomicLong totalBytes = new AtomicLong(0L);
  /** statistics on the total amount of lines parsed */
  protected final AtomicLong totalLines = new AtomicLong(0L);
  /** statistics on the total amount of objects published */
  protected final AtomicLong totalPublished = new AtomicLong(0L);
  protected final ILatch channelLatch;
  /**
   * Each channel has its task responsible for its publication. This task shares its publication
   * task with the other channels having the same publication subject (usually the same file)
   */
  protected final ConcurrentMap<String, PublicationQueue<I>> publicationQueues;
  /**
   * If the parsing report is enabled in the configuration, the report will be filled with
   * anomalies.
   */
  @Getter protected final CsvTopicParsingReport topicReport;

  /**
   * Constructor
   *
   * @param parentSource the parent source.
   * @param configuration the CSV parser configuration to use
   * @param threadPool the thread pool that the parser will use
   * @param messageChannel the channel on which the data read will be sent.
   */
  public ParserContext(
      final ICsvSource<I> parentSource,
      final ICsvParserConfiguration configuration,
      final ParserThreadPool threadPool,
      final IMessageChannel<IFileInfo<I>, ILineReader> messageChannel) {
    this.parentSource = parentSource;
    this.configuration = configuration;
    this.eol = new EndOfLineManagement(configuration.getCharset());
    this.threadPool = threadPool;
    this.messageChannel = messageChannel;
    this.creationTime = System.nanoTime();
    this.channelLatch = new Latch();
    this.publicationQueues = new ConcurrentHashMap<>();
    this.topicReport =
        parentSource.getConfiguration().isParsingReportEnabled()
            ? new CsvTopicParsingReport(messageChannel.getTopic(), configuration.getColumns())
            : null;
  }

  /**
   * Trigger the parsing of the provided files.
   *
   * @param files the collection of files to parse
   */
  public void processFiles(final Collection<? extends ICsvDataProvider<I>> files) {

    final List<ICsvDataProvider<I>> failedFiles = new ArrayList<>();

    for (ICsvDataProvider<I> file : files) {
      try {
        if (this.configuration.getParserPolicy().canReadFile(file)) {
          processFile(file);
        } else {
          LoggerSwitcher.info(
              OLD_LOGGER,
              LOGGER,
              () ->
                  "The CSV file "
                      + file.getFileInfo().getFullName()
                      + " has been skipped because the "
                      + "limit has been reached in the parser policy.");
        }
      } catch (Exception e) {
        failedFiles.add(file);
      }
    }

    if (!failedFiles.isEmpty()) {
      throw new IxdaRoRuntimeException(
          "The parsing of some files has failed: " + failedFiles.toString());
    }
  }

  /**
   * Process a single CSV file.
   *
   * @param dataProvider the CSV file to parse
   */
  protected void processFile(final ICsvDataProvider<I> dataProvider) {
    try {
      FileTask<I> fileTask = createFileTask(this, dataProvider);
      fileTask.start();
    } catch (Throwable t) {
      LoggerSwitcher.severe(
          OLD_LOGGER,
          LOGGER,
          () -> "File processing failed for " + dataProvider.getFileInfo(),
          t);
      if (t instanceof RuntimeException runtimeException) {
        throw runtimeException;
      } else {
        throw new IxdaRoRuntimeException(
            "File processing failed for " + dataProvider.getFileInfo(), t);
      }
    }
  }

  /**
   * Creates a FileTask
   *
   * @param parserContext the context of the parser
   * @param dataProvider the CSV file to process
   * @return a fileTask for this file
   */
  protected FileTask<I> createFileTask(
      final ParserContext<I> parserContext, final ICsvDataProvider<I> dataProvider) {
    return new FileTask<>(parserContext, dataProvider);
  }

  /**
   * Triggers the parsing of the provided stream with the parser's channel handling.
   *
   * @param fileTask the file task launching this channel
   * @param channelHolder the holder of the channel
   * @param channelInfo the information on the file containing the data
   * @param <F> the type of file information
   */
  public <F extends IFileInfo<I>> ChannelTask<I, F> processChannel(
      final FileTask<I> fileTask,
      final F channelInfo,
      final IReadableByteChannelHolder channelHolder) {

    final PublicationQueue<I> publicationQueue = getPublicationQueue(channelInfo);
    final ChannelTask<I, F> task =
        createChannelTask(fileTask, channelInfo, channelHolder, createParser(), publicationQueue);

    final ICompletion channelCompletion =
        () -> {
          try {
            fileTask.unregisterChannelTask();

            // wait for publication to end so we wait for any error as well
            publicationQueue.awaitCompletion();

            if (parentSource.getConfiguration().isParsingReportEnabled()) {
              topicReport.getReportByFile().put(
                  fileTask.dataProvider.getFileInfo().getFullName(), fileTask.getReport()
              );
            }

            final IMessage<F, ILineReader> message = task.getMessage();
            if (message != null) {
              try {
                getMessageChannel().send(message);
                message.onPublished(publicationQueue.getParsingInfo());
              } catch (Throwable t) {
                try {
                  message.onError(t);
                } catch (Exception ex) {
                  LoggerSwitcher.warning(
                      OLD_LOGGER, LOGGER, () -> "Exception while handling error.", ex);
                }
              } finally {
                if (fileTask.context.parentSource.getConfiguration().getSynchronousMode()) {
                  fileTask.latch.shutdown();
                }
              }
            }
          } finally {
            channelLatch.decrement();
          }
        };

    channelLatch.increment();
    task.start(channelCompletion);
    if (parentSource.getConfiguration().getSynchronousMode()) {
      publicationQueue.awaitCompletion();
    }

    return task;
  }

  /**
   * Create parser used by a channel
   *
   * @return parser to use
   */
  public Parser createParser() {
    return new Parser();
  }

  protected <F extends IFileInfo<I>> ChannelTask<I, F> createChannelTask(
      final FileTask<I> fileTask,
      final F channelInfo,
      final IReadableByteChannelHolder channelHolder,
      final Parser parser,
      final PublicationQueue<I> publicationQueue) {
    return new ChannelTask<>(
        fileTask, channelInfo, channelHolder, parser, publicationQueue, threadPool);
  }

  /**
   * Triggers the parsing of the provided stream with the parser's channel handling.
   *
   * @param fileTask task for processing file
   * @param channelInfo information of the stream
   * @param stream the input stream containing the data to read
   * @param <F> the type of file information
   */
  public <F extends IFileInfo<I>> void processStream(
      final FileTask<I> fileTask, final F channelInfo, final InputStream stream) {

    final IReadableByteChannelHolder channelHolder = new AlreadyOpenedChannelHolder(Channels.newChannel(stream));
    final ChannelTask<I, F> ct = processChannel(fileTask, channelInfo, channelHolder);
    ct.awaitCompletion();
  }

  /**
   * Notifies the context that a parsing is done.
   *
   * @param parsingInfo the information on the parsing
   */
  public void notifyParsingStopped(IFileInfo<I> fileInfo, IParsingInfo parsingInfo) {
    this.totalBytes.getAndAdd(parsingInfo.getByteCount());
    this.totalLines.getAndAdd(parsingInfo.getLineCount());
    this.totalPublished.getAndAdd(parsingInfo.getPublishedObjectCount());
  }

  /** Affect the shutdown state to the current context */
  public void shutdown() {
    channelLatch.shutdown();
  }

  /** Await the completion of the parsing of all the channels of all files */
  public void awaitCompletion() {
    LoggerSwitcher.finer(
        OLD_LOGGER, LOGGER, () -> Thread.currentThread() + " awaiting parser context latch: " + channelLatch);
    channelLatch.awaitCompletion();
    if (!this.parentSource.getConfiguration().getSynchronousMode()) {
      for (PublicationQueue<I> queue : publicationQueues.values()) {
        queue.awaitCompletion();
      }
    }
  }

  /**
   * Find the publication queue for all the channel of a given file
   *
   * @param fileInfo the information on the file
   * @param <F> the type of file information
   * @return the publication queue for the queue
   */
  protected <F extends IFileInfo<I>> PublicationQueue<I> getPublicationQueue(F fileInfo) {
    final String subject = getPublicationSubject(fileInfo);
    PublicationQueue<I> queue = publicationQueues.get(subject);
    if (queue == null) {
      queue = new PublicationQueue<>(this, fileInfo, subject);
      final PublicationQueue<I> previous = publicationQueues.putIfAbsent(subject, queue);
      if (previous != null) {
        queue = previous;
      }
    }
    return queue;
  }

  /**
   * returns the subject for publishing objects. In our case, we take the full file path name.
   *
   * @param fileInfo the info on the file
   * @return the publication subject
   */
  public String getPublicationSubject(final IFileInfo<I> fileInfo) {
    return fileInfo.getFullName();
  }

  /**
   * @return total bytes parsed
   */
  public long getTotalBytes() {
    return this.totalBytes.get();
  }

  /**
   * @return total lines parsed
   */
  public long getTotalLines() {
    return this.totalLines.get();
  }

  /**
   * @return total objects published
   */
  public long getTotalPublished() {
    return this.totalPublished.get();
  }

  /**
   * @return the eol management object
   */
  public EndOfLineManagement getEndOfLineManagement() {
    return eol;
  }
}
