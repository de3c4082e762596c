package com.ixdaro.source.common.api;

import java.io.Closeable;
import java.nio.file.Path;
import java.nio.file.WatchKey;

/**
 * Provide a service to listen to the changes in a given directory.
 *
 */
public interface IWatcherService extends Closeable {

	/**
	 * Register the given directory, so it is listened by the (Java) watch service. This will trigger
	 * callback on the provided watcher.
	 *
	 * @param watcher The listener for this register
	 * @param dir The directory that must be watched
	 * @return A registration key
	 */
	WatchKey register(IWatcher watcher, Path dir);

	/**
	 * Unregister the given watcher. Will stop the calls on the listener for the paths it listens.
	 *
	 * @param watcher The watcher to unregister
	 */
	void unregister(IWatcher watcher);

	/**
	 * Register all the existing subfolders in the given directory to the watch service.
	 *
	 * @param watcher The watcher concerned by the registration.
	 * @param start The directory to iterate through.
	 */
	void registerAll(IWatcher watcher, Path start);

	/**
	 * Pause the given watcher.
	 *
	 * @param watcher Watcher to pause
	 */
	void pauseWatcher(IWatcher watcher);

	/**
	 * Resume the given watcher.
	 *
	 * @param watcher Watcher to resume
	 */
	void resumeWatcher(IWatcher watcher);

	/**
	 * Reports whether the watcher is paused or not.
	 *
	 * @param watcher Watcher to check
	 * @return <code>true</code> if the watcher is paused, <code>false</code> otherwise
	 */
	boolean isWatcherPaused(IWatcher watcher);
}
