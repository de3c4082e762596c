package com.selsaren.msg.csv.impl;

import com.selsaren.jmx.JmxAttribute;
import com.selsaren.jmx.JmxOperation;
import com.selsaren.msg.csv.ICSVSource;
import com.selsaren.msg.csv.ICSVTopic;
import com.selsaren.msg.csv.ICsvDataProvider;
import com.selsaren.msg.csv.IFileEvent;
import com.selsaren.msg.csv.filesystem.impl.AFileSystemCSVTopic;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 
 * 
 * JMX monitoring implementation for a file system CSV source. 
 * <p>
 * Gathers information on the topic sources contained in a file system CSV source.
 * All the topics that can be somehow monitored through JMX extend the ACSVTopic class. 
 * <p>
 * The monitored features are:
 * <ul>
 * <li>Listing all the topics with their state (paused or active)</li>
 * <li>Simulating the effect of a differential reload Topic</li>
 * <li>Displaying the committed state of a topic</li>
 * <li>Resuming the listening of a paused topic</li>
 * <li>Pausing the listening of a topic</li>
 * <li>Triggering a full reload of a topic</li>
 * <li>Triggering a differential reload of a topic</li>
 * </ul>
 * <p>
 * An {@link FileSystemCSVMonitoring} object needs a reference to the {@link ICSVSource} it is monitoring.
 * When the monitoring operations are called, we get the topics from the source, and the data of the topic from
 * the topic. We require the topic to be owning its data, that is to extend {@link ACSVTopic} class.
 * <p>
 * Several topics can be paused, in which case they are stored in the {@link #pausedTopics} map.
 * <b>WARNING</b> This class's methods only work for AFileSystemCSVTopics, as they deal directly with the directories
 * (the differential reload simulation goes through all the files of the topic etc, the listing of the paused topics 
 * checks whether the watcher is paused, which is a specific thing to AFileSystemCSVTopic). 
 */
public class FileSystemCSVMonitoring {


	// FIELDS AND CONSTRUCTOR

	/** The monitored data source */
	protected ICSVSource<Path> source;

	/** The topics that have been paused */
	protected Map<String,AFileSystemCSVTopic> pausedTopics;

	/**
	 * Full constructor
	 * @param source the source
	 */
	public FileSystemCSVMonitoring(ICSVSource<Path> source) {
		// Only pauses made through this object are recorded; getTopics asks the watcher service
		// instead.
		this.source = source;
		this.pausedTopics = new HashMap<>();
	}

	// TOPICS


	/**
	 *
	 * @return the name of all the topics defined in the source, with their state
	 */
	@JmxAttribute(desc = "The topics defined in the CSV source, and their state (paused or not)")
	public List<String> getTopics(){
		// get the topics
		List<String> topics = source.getTopics();
		// Every topic is cast to AFileSystemCSVTopic, so a topic of any other type makes this
		// throw ClassCastException.
		List<String> res = new LinkedList<>();
		// update their state
		for(String topicName : topics){
			String r = topicName;
			AFileSystemCSVTopic topic = (AFileSystemCSVTopic) (source.getTopic(topicName));
			// The paused flag comes from the watcher service, so pauses made outside this object
			// are reported too.
			if(topic.getWatcherService().isWatcherPaused(topic)){
				r += " (paused)";
			}
			res.add(r);
		}
		return res;
	}

	@JmxOperation(
			desc = "Simulate the changes that a differential reload would trigger.",
			params = "topicName")
	public String simulateDifferentialReload(String topicName) {
		if(!source.getTopics().contains(topicName)){
			return "Topic " + topicName + " not found in the source";
		}
		AFileSystemCSVTopic topic = getACSVTopic(topicName);
		IFileEvent<Path> event;
		// Holding the topic lock keeps the pending state and the committed snapshot consistent.
		// The committed map is copied, so the simulated poll cannot alter the real committed
		// state.
		synchronized(topic.lock){
			// call the poll from the topic
			ACSVTopic.PendingState<Path> simulatedPendingState = topic.computePendingStateForDifferentialReload();
			Map<Path,Long> committedCopy = new HashMap<>(topic.committed);
			event = topic.poll(simulatedPendingState,committedCopy);
		}
		// Poll returns null when nothing changed.
		if(event == null){
			return "No changes for differential state";
		} else {
			String res = "Differential state: \n New created : \n ";
			// Each list may be null or empty; its heading is still printed with no entries under
			// it.
			if(event.created() != null && !event.created().isEmpty()){
				for(ICsvDataProvider<Path> path: event.created()){
					res += path.getFileInfo().getFullName() + "\n";
				}
			}
			res += "New modified : \n";
			if(event.modified() != null && !event.modified().isEmpty()){
				for(ICsvDataProvider<Path> path: event.modified()){
					res += path.getFileInfo().getFullName() + "\n";
				}
			}
			res += "New deleted : \n";
			if(event.deleted() != null && !event.deleted().isEmpty()){
				for(ICsvDataProvider<Path> path: event.deleted()){
					res += path.getFileInfo().getFullName() + "\n";
				}
			}
			return res;
		}
	}

	@JmxOperation(
			desc = "Get the committed state of a given topic",
			params = "topicName")
	public String getCommittedState(String topicName) {
		// An unknown topic yields a message here, while the reload and listen operations throw
		// IllegalStateException.
		if(!source.getTopics().contains(topicName)){
			return "Topic " + topicName + " not found in the source";
		}
		return getACSVTopic(topicName).getCommitedState();
	}

	// LISTEN / STOP

	@JmxOperation(
			desc = "Resume listening to a topic that was previously stopped. "
					+ "This method calls a differential reloading of the topic "
					+ "to process all the changes that happened during the time the listening was off",
			params = "topicName")
	public void resumeListen(String topicName) {
		if(!source.getTopics().contains(topicName)){
			throw new IllegalStateException("Topic " + topicName + " is not defined in the source");
		}
		// Only topics paused through pauseListen can be resumed.
		if(!pausedTopics.containsKey(topicName)){
			throw new IllegalStateException("Listening for topic " + topicName + " is already started");
		}
		AFileSystemCSVTopic topic = pausedTopics.get(topicName);
		// resume the watcher and remove the topic from the paused ones
		topic.getWatcherService().resumeWatcher(topic);
		pausedTopics.remove(topicName);
		// force differential reload
		differentialReloadTopic(topicName);
	}

	@JmxOperation(
			desc = "Pause listening on the given topic",
			params = "topicName")
	public void pauseListen(String topicName) {
		// The null check stands in for the getTopics lookup used elsewhere. A topic that is not an
		// AFileSystemCSVTopic fails on the cast with ClassCastException.
		AFileSystemCSVTopic topic = (AFileSystemCSVTopic) source.getTopic(topicName);
		if(topic == null){
			throw new IllegalStateException("Topic " + topicName + " is not defined in the source");
		}
		if(pausedTopics.containsKey(topicName)){
			throw new IllegalStateException("Listening for topic " + topicName + " is already paused");
		}
		// pause the watcher, and then add the topic to the paused ones
		topic.getWatcherService().pauseWatcher(topic);
		// Recorded only after pauseWatcher returns, so a failed pause leaves the topic unrecorded.
		pausedTopics.put(topicName,topic);
	}

	// RELOAD

	@JmxOperation(
			desc = "Reinits completely the given topic. Triggers a full reloading of all files and directories contained by the topic",
			params = " topicName")
	public void fullReloadTopic(String topicName) {
		if(!source.getTopics().contains(topicName)){
			throw new IllegalStateException("Topic " + topicName + " is not defined in the source");
		}
		// get the topic. Check it has listeners
		AFileSystemCSVTopic topic = getACSVTopic(topicName);
		// A topic whose listener list is null or empty is rejected before any reload is triggered.
		if(topic.listeners == null || topic.listeners.size() == 0){
			throw new IllegalStateException("Topic " + topicName + " has no listeners attached. "
					+ "Check that you are listening to the topic");
		}
		topic.fullReload();
	}

	@JmxOperation(
			desc = "Triggers a differential reload of the topic since the last committed state. "
					+ "WARNING This method relies on the last modified time of the files to decide whether it has changed or not",
			params = " topicName")
	public void differentialReloadTopic(String topicName) {
		if(!source.getTopics().contains(topicName)){
			throw new IllegalStateException("Topic " + topicName + " is not defined in the source");
		}
		// get the topic. Check it has listeners
		AFileSystemCSVTopic topic = getACSVTopic(topicName);
		if(topic.listeners == null || topic.listeners.size() == 0){
			throw new IllegalStateException("Topic " + topicName + " has no listeners attached. "
					+ "Check that you are listening to the topic");
		}
		topic.differentialReload();
	}

	// AUXILIARY METHODS

	/**
	 * Check that the given topic extends ACSVTopic before casting it and returning it.
	 * @param topicName the topic's name
	 * @return the topic
	 * @throws IllegalStateException if the topic does not extend ACSVTopic
	 */
	public AFileSystemCSVTopic getACSVTopic(String topicName) throws IllegalStateException {
		ICSVTopic<Path> t = source.getTopic(topicName);
		// Rejects null and topics that are not ACSVTopic with IllegalStateException; the result is
		// then cast to AFileSystemCSVTopic.
		if(!(t instanceof ACSVTopic<?>)){
			throw new IllegalStateException("Topic " + topicName + " does not extend ACSVTopic.");
		}
		return (AFileSystemCSVTopic) t;
	}
}
