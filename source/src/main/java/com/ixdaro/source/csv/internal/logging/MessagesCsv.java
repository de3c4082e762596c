/*
 * Holds the log message texts of the CSV source as string constants in a class that cannot be
 * instantiated. Constants with indexed placeholders such as {0} are patterns whose arguments are
 * filled in by position. The rest are fixed texts, and several of them end in a space or a
 * comma-space so that more detail can follow.
 */
package com.ixdaro.source.csv.internal.logging;

/**
 * 
 * Messages for the CSV source logger.
 * 
 */
public class MessagesCsv {
	private MessagesCsv() {
		// Private - static only class
	}

	/**
	 * Takes three positional arguments. {0} also opens OPERATION_COMPLETE, so the start and end
	 * lines of a workload share a prefix.
	 */
	public static final String PROCESS_WORKLOAD = "{0}: Processing workload #{1}: {2}";
	/**
	 * Takes nine arguments, {0} to {8}; {3} precedes "parsed into" and {4} precedes "lines", so
	 * callers must pass the values in this exact order.
	 */
	public static final String OPERATION_COMPLETE = "{0}: Processing of workload #{1} completed in {2}. {3} parsed into {4} lines ({5} records published). Average throughput: {6}/s, {7} lines parsed/s, {8} published records/s.";
	/**
	 * Takes two arguments: the default charset and the list of available ones.
	 */
	public static final String CHARSET_UNDEFINED = "Charset is undefined. Automatically switching to default Charset ({0}). Available Charset are : {1}.";
	/**
	 * Takes four arguments; {3} is wrapped in double quotes so that empty or padded parsed text
	 * stays visible.
	 */
	public static final String EXC_TRANSLATING_COL = "Exception while translating column {0} with parser {1} in file {2}. Parsed text was \"{3}\"";
	/**
	 * Takes three arguments, the line number first.
	 */
	public static final String EXC_TRANSLATING_LINE = "The parsing of line #{0} failed in source: {1}, text: {2}";
	public static final String NO_VALUE_REGISTERED_FOR_TYPE = "The field parser plugin has no value registered for type {0}";
	public static final String READING_VIA_SKIP = "reading (via skip) from an output buffer";
	public static final String SKIP_RECORD = "SkipRecord: recIdx and blkIdx";
	public static final String INCOMPLETE_READ = "ReadBlock: INCOMPLETE READ ";
	public static final String WRITE_RECORD = "WriteRecord: recIdx and blkIdx";
	public static final String WRITING_BUFFER = "writing to an input buffer";
	public static final String NO_GOOD_SIZE = "record to write has length which is not the record size of  ";
	public static final String LESS_SIZE = "record has length with offset which is less than the record size of";
	public static final String FLUSHBLOCK = "TarBuffer.flushBlock() called.";
	public static final String CLOSE_BUFFER = "TarBuffer.closeBuffer().";
	public static final String BIG_NAME_FILE = "file name is greater than 100 characters, ";
	public static final String BIG_FILE_PREFIX = "file prefix is greater than 155 characters";
	public static final String SKIP_PREFIX = "TarInputStream: SKIP currENTRY ";
	public static final String READ_NULL_RECORD = "READ NULL RECORD ";
	public static final String READ_EOF_RECORD = "READ EOF RECORD";
	public static final String SET_CURR_ENTRY = "TarInputStream: SET CURRENTRY '";
	public static final String BAD_HEADER = "bad header in block ";
	public static final String UNEXPECTED_EOF = "unexpected EOF with  bytes unread";
	public static final String NO_HEADER_READ = "Something went wrong when reading the header";
	public static final String NO_SAME_HEADER = "Headers are not the same, verify header of file";
	public static final String WRONG_HEADER = "Wrong Header Configuration : Column order length is not the same as the column order type";
	/**
	 * Takes one argument, the name of what stopped being parsed.
	 */
	public static final String PARSER_TASK_CHANNEL_CLOSED = "The parsing of {0} stopped because channel is closed. This is most probably due to an earlier error in the parsing pipeline.";
}
