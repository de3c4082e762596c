package com.selsaren.msg.csv.filesystem.impl;

import com.selsaren.msg.csv.ICsvDataProvider;
import com.selsaren.msg.csv.IFileInfo;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * CSV data provider dedicated to {@link Path} sources.
 * 
 */
public class PathCsvDataProvider implements ICsvDataProvider<Path> {

	/** The underlying {@link IFileInfo} */
	IFileInfo<Path> fileInfo;

	/**
	 * Constructor.
	 * 
	 * @param fileInfo
	 *            the underlying {@link IFileInfo}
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
		// A new channel is opened on every call and the caller must close it; a deleted file makes
		// this throw.
		return Files.newByteChannel(getFileInfo().getIdentifier(), StandardOpenOption.READ);
	}

	@Override
	public String toString() {
		return fileInfo.getFullName();
	}

}
