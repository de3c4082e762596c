package com.ixdaro.source.common.api;

import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.util.List;

/**
 * Interface that must be implemented to listen to directories. Basically a listener for
 * java.nio.file.WatchService.
 *
 */
public interface IWatcher {

	/**
	 * Processes the changes detected by the java.nio.file.WatchService.
	 *
	 * @param changedDirectory The directory with changes
	 * @param changes List of changes in the directory
	 */
	void process(Path changedDirectory, List<WatchEvent<?>> changes);
}
