package com.ixdaro.source.csv.api;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Provider for CSV data based on a {@link Path}.
 *
 */
public final class PathCsvDataProvider implements ICsvDataProvider<Path> {

	IFileInfo<Path> fileInfo;
	/**
	 * @param fileInfo information about the file to be provided
	 * @see IFileInfo
	 */
	public PathCsvDataProvider(IFileInfo<Path> fileInfo) {
		this.fileInfo = fileInfo;
	}

	@Override
	public IFileInfo<Path> getFileInfo() {
		return fileInfo;
	}

	@Override
	public ReadableByteChannel openReadableByteChannel() throws IOException {
		return Files.newByteChannel(this.getFileInfo().getIdentifier(), StandardOpenOption.READ);
	}

	@Override
	public String toString() {
		return fileInfo.getFullName();
	}
}
