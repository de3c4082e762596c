/*
 * Reads the command line into options and paths, then builds a one-table Datastore from --fields
 * and a parser configuration. A first path containing "://" goes to the first registered cloud
 * plug-in that parses it. Anything else goes through a file-system topic factory. Both branches
 * end in run, which either listens forever or fetches once in a transaction and prints the rows
 * and the parsing report. channelFactory attaches the four calculated columns to every channel.
 */
package com.ixdaro.examples;

import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.database.datastore.api.description.FieldDescription;
import com.ixdaro.database.datastore.api.description.TableDescription;
import com.ixdaro.database.datastore.internal.Datastore;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.IStoreMessageChannel;
import com.ixdaro.source.common.api.impl.Listen;
import com.ixdaro.source.csv.api.CsvMessageChannelFactory;
import com.ixdaro.source.csv.api.CsvParserConfiguration;
import com.ixdaro.source.csv.api.CsvSourceConfiguration;
import com.ixdaro.source.csv.api.FileSystemCsvTopicFactory;
import com.ixdaro.source.csv.api.ICsvSource;
import com.ixdaro.source.csv.api.IFileInfo;
import com.ixdaro.source.csv.api.ILineReader;
import com.ixdaro.source.csv.api.observability.LoggingCsvHealthEventHandler;
import com.ixdaro.source.csv.api.report.ICsvFileParsingReport;
import com.ixdaro.source.csv.api.report.ICsvTopicParsingReport;
import com.ixdaro.source.csv.api.translator.FileFullNameCalculator;
import com.ixdaro.source.csv.api.translator.FileLastModifiedCalculator;
import com.ixdaro.source.csv.api.translator.FileNameCalculator;
import com.ixdaro.source.csv.api.translator.LineIndexCalculator;
import com.ixdaro.tech.observability.api.health.IHealthEventDispatcher;
import com.ixdaro.tech.serialization.jackson.internal.JacksonSerializer;
import com.ixdaro.vallarel.application.internal.loading.cloud.ACloudPath;
import com.ixdaro.vallarel.application.internal.loading.cloud.CloudCsvTopicFactory;
import com.ixdaro.vallarel.application.internal.loading.cloud.CloudPlugin;
import com.ixdaro.vallarel.application.private_.loading.DataTablesRegistry;
import com.ixdaro.vallarel.loading.azure.internal.AzurePlugin;
import com.ixdaro.vallarel.loading.gcp.internal.GcpPlugin;
import com.ixdaro.vallarel.loading.s3.internal.AwsPlugin;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host application's part: builds an in-memory table, loads CSV files into it through a
 * CSV source and prints its rows and the parsing report.
 *
 * <pre>
 * LoadCsv --fields id:int,name:string,price:double [--keys id] [--columns a,b,c] [--separator ;]
 *         [--skip 1] [--pattern *.csv] [--watch] (file | directory)...
 * </pre>
 * The file columns are the fields of the table unless --columns names them; fields named FILENAME,
 * FILEPATH, FILELASTMODIFIED and LineIndex get the file's name, path, time and the line's index.
 */
public final class LoadCsv {

	static final String TABLE = "csv";

	private LoadCsv() {}

	public static void main(final String[] args) throws Exception {
		final Map<String, String> options = new HashMap<>();
		final List<String> paths = new ArrayList<>();
		// Each --name option takes the next argument as its value, so "--skip 1" stores skip=1.
		// --watch takes none and is stored with an empty value, since only its presence is tested.
		// An option given last with no value makes args[++a] throw.
		for (int a = 0; a < args.length; a++) {
			if (args[a].equals("--watch")) {
				options.put("watch", "");
			} else if (args[a].startsWith("--")) {
				options.put(args[a].substring(2), args[++a]);
			} else {
				paths.add(args[a]);
			}
		}
		// Exits with status 2 when there is no path or no --fields.
		if (paths.isEmpty() || !options.containsKey("fields")) {
			System.err.println("Usage: LoadCsv --fields name:type,... [--keys k,...] [--columns c,...]"
					+ " [--separator c] [--skip n] [--pattern glob] [--watch] (file | directory)...");
			System.exit(2);
		}
		final List<FieldDescription> fields = new ArrayList<>();
		// Each entry is name or name:type, and a missing type defaults to string. For example,
		// "id:int,name" gives (id, int) and (name, string).
		for (final String field : options.get("fields").split(",")) {
			final String[] nameAndType = field.split(":");
			fields.add(new FieldDescription(nameAndType[0], nameAndType.length > 1 ? nameAndType[1] : "string"));
		}
		// Without --keys the table gets an empty key list.
		final List<String> keys = options.containsKey("keys") ? List.of(options.get("keys").split(",")) : List.of();
		final Datastore datastore = new Datastore(new TableDescription(TABLE, fields, keys));

		final List<String> columns = options.containsKey("columns")
				? List.of(options.get("columns").split(","))
				: fields.stream().map(FieldDescription::name).toList();
		// Only the first character of --separator is used. Skipped lines default to 0.
		final CsvParserConfiguration parserConfiguration = CsvParserConfiguration.builder()
				.withColumnNames(columns)
				.separator(options.getOrDefault("separator", ",").charAt(0))
				.numberSkippedLines(Integer.parseInt(options.getOrDefault("skip", "0")))
				.build();

		IHealthEventDispatcher.addEventHandler(new LoggingCsvHealthEventHandler());
		// Only the first path is tested for a URL. In that branch only the first path is loaded
		// and any further paths are ignored.
		if (paths.get(0).contains("://")) {
			// All three plug-ins are initialised so that the registry below can offer each of them
			// the URL.
			AzurePlugin.init();
			GcpPlugin.init();
			AwsPlugin.init();
			// The --config file is read as a JSON map with Jackson; without it the config is null.
			final Map<String, Object> config = options.containsKey("config")
					? JacksonSerializer.getObjectMapper().readValue(new File(options.get("config")), Map.class)
					: null;
			// the settings are given to the plug-in that reads the URL only
			for (final CloudPlugin<?, ?> plugin : DataTablesRegistry.getCloudPlugins()) {
				// This probe passes no pattern and no config and only checks whether the plug-in
				// reads the URL. loadCloud parses it again with both.
				if (plugin.parsePath(paths.get(0), null, null).isPresent()) {
					loadCloud(plugin, paths.get(0), options, config, parserConfiguration, datastore);
					return;
				}
			}
			System.err.println("No plug-in reads " + paths.get(0));
			// Exits with status 1 when no plug-in parses the URL.
			System.exit(1);
		}
		// With --watch the factory is built through its constructor; otherwise it is built without
		// a watcher service.
		try (FileSystemCsvTopicFactory topicFactory = options.containsKey("watch")
				? new FileSystemCsvTopicFactory(false)
				: FileSystemCsvTopicFactory.withoutWatcherService();
				ICsvSource<Path> source = newSource()) {
			// With --pattern only the first path is used, as a directory filtered by the glob.
			// Without it, all paths form one topic.
			source.addTopic(options.containsKey("pattern")
					? topicFactory.createDirectoryTopic(TABLE, parserConfiguration, paths.get(0), options.get("pattern"))
					: topicFactory.createTopic(TABLE, parserConfiguration, paths.toArray(new String[0])));
			run(source, datastore, options.containsKey("watch"));
		}
	}

	/** Loads the file or the directory of the URL through the plug-in. */
	static <E extends ICloudEntity> void loadCloud(
			final CloudPlugin<E, ?> plugin,
			final String url,
			final Map<String, String> options,
			final Map<String, Object> config,
			final CsvParserConfiguration parserConfiguration,
			final Datastore datastore) throws Exception {
		// Parsing now includes the pattern and config. If the plug-in rejects the URL with them,
		// orElseThrow throws.
		final ACloudPath<E, ?> path = plugin.parsePath(url, options.get("pattern"), config).orElseThrow();
		// Watching polls the cloud topic every 1000 ms; a delay of 0 is used for a single fetch.
		final int pollingDelayInMs = options.containsKey("watch") ? 1000 : 0;
		try (CloudCsvTopicFactory<E> topicFactory = plugin.createCsvTopicFactory();
				ICsvSource<ICloudEntityPath<E>> source = newSource()) {
			// The directory's compiled regex is passed on as its pattern string, or null when it
			// has none.
			source.addTopic(path.isDirectory()
					? topicFactory.createDirectoryTopic(TABLE, parserConfiguration, pollingDelayInMs, path,
							path.getRegexPattern() == null ? null : path.getRegexPattern().pattern())
					: topicFactory.createTopic(TABLE, parserConfiguration, pollingDelayInMs, path));
			run(source, datastore, options.containsKey("watch"));
		}
	}

	/**
	 * The parsing report is enabled so that fetch returns the per-topic reports that printReports
	 * prints.
	 */
	static <I> ICsvSource<I> newSource() {
		return ICsvSource.<I>builder()
				.configuration(CsvSourceConfiguration.<I>builder().parsingReportEnabled(true).build())
				.build();
	}

	/** Loads the topic of the source and prints the rows and the report, or watches it. */
	static <I> void run(final ICsvSource<I> source, final Datastore datastore, final boolean watch) throws Exception {
		// watch never returns, so the one-off load and the report below are reached only without
		// --watch.
		if (watch) {
			watch(source, datastore);
		}
		final Map<String, ICsvTopicParsingReport> reports = load(source, datastore);
		printRows(datastore);
		printReports(reports);
	}

	static <I> CsvMessageChannelFactory<I> channelFactory(final ICsvSource<I> source, final Datastore datastore) {
		final CsvMessageChannelFactory<I> channelFactory = new CsvMessageChannelFactory<>(source, datastore);
		final List<IColumnCalculator<ILineReader>> calculators = List.of(
				new FileNameCalculator(), new FileFullNameCalculator(),
				new FileLastModifiedCalculator(), new LineIndexCalculator());
		// Topic and store are both named by TABLE.
		channelFactory.setCalculatedColumns(TABLE, TABLE, calculators);
		return channelFactory;
	}

	/** Fetches the topic of the source into the table, in one transaction. */
	static <I> Map<String, ICsvTopicParsingReport> load(final ICsvSource<I> source, final Datastore datastore)
			throws Exception {
		final IStoreMessageChannel<IFileInfo<I>, ILineReader> channel =
				channelFactory(source, datastore).createChannel(TABLE, TABLE);
		// The transaction spans the whole fetch, so every line of every file is committed
		// together. A RuntimeException rolls it back, leaving no partial load in the table.
		datastore.startTransaction(TABLE);
		try {
			final Map<String, ICsvTopicParsingReport> reports = source.fetch(List.of(channel));
			datastore.commitTransaction();
			return reports;
		} catch (RuntimeException e) {
			datastore.rollbackTransaction();
			throw e;
		}
	}

	/** Listens to the topic of the source, each change committed on its own, and prints the rows after each (never returns). */
	static <I> void watch(final ICsvSource<I> source, final Datastore datastore) throws InterruptedException {
		// Registers the listener, then polls the head every 200 ms and prints the table whenever
		// its epoch id changes.
		new Listen<>(channelFactory(source, datastore)).listen(source);
		// Starting at -1 makes the first head seen count as a change, so the current rows are
		// printed once at the start.
		long epoch = -1;
		while (true) {
			if (datastore.getHead(null).getEpochId() != epoch) {
				epoch = datastore.getHead(null).getEpochId();
				printRows(datastore);
			}
			Thread.sleep(200);
		}
	}

	static void printRows(final Datastore datastore) {
		final TableDescription table = datastore.getCurrentSchema().getTable(TABLE);
		// Prints a header of name:type pairs, e.g. [id:int, name:string], before the rows.
		System.out.println(table.fields().stream().map(f -> f.name() + ":" + f.type()).toList());
		for (final Object[] row : datastore.getHead(null).getRows(TABLE)) {
			System.out.println(Arrays.toString(row));
		}
	}

	static void printReports(final Map<String, ICsvTopicParsingReport> reports) {
		// Prints one block per topic, then one line per file with its parsed and erroneous line
		// counts, followed by its anomalies indented below.
		for (final ICsvTopicParsingReport report : reports.values()) {
			System.out.println("Parsing report of topic " + report.getTopic() + ":");
			for (final ICsvFileParsingReport file : report.getReportByFile().values()) {
				System.out.println("  " + file.getFilePath() + ": " + file.getParsedLinesCount() + " lines parsed, "
						+ file.getErroneousLinesCount() + " in error");
				file.getAnomalies().forEach(anomaly -> System.out.println("    line " + anomaly.getLine() + ": " + anomaly));
			}
		}
	}
}
