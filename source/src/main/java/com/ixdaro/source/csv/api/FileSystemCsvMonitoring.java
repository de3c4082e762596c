package com.ixdaro.source.csv.api;

import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;
import com.ixdaro.tech.core.internal.monitoring.JmxOperation;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Monitoring class to expose monitoring and topic reloading MBeans for each FileSystem source.
 */
public final class FileSystemCsvMonitoring {

  /**
   * Every topic this source returns is cast to AFileSystemCsvTopic below, so the source may hold
   * only file-system topics.
   */
  private final ICsvSource<Path> source;

  /**
   * Holds only topics paused through pauseListen, keyed by topic name. resumeListen removes them.
   * It is a plain HashMap with no synchronization here.
   */
  private final Map<String, AFileSystemCsvTopic> pausedTopics;

  /**
   * Default constructor.
   *
   * @param source FileSystemCsvSource
   */
  public FileSystemCsvMonitoring(final ICsvSource<Path> source) {
    this.source = source;
    this.pausedTopics = new HashMap<>();
  }

  /**
   * Get the list of topic names associated with the ICsvSource
   *
   * @return list of topics
   */
  @JmxAttribute(desc = "The topics defined in the CSV source, and their state (paused or not)")
  public List<String> getTopics() {
    final List<String> topics = this.source.getTopics();
    final List<String> res = new LinkedList<>();

    for (String topicName : topics) {
      String r = topicName;
      // A topic of any other class fails this cast with ClassCastException.
      final AFileSystemCsvTopic topic = (AFileSystemCsvTopic) this.source.getTopic(topicName);
      // The paused flag comes from the watcher service, not from pausedTopics, so a pause made
      // directly on the watcher also shows as "(paused)".
      if (topic.getWatcherService().isWatcherPaused(topic)) {
        r += " (paused)";
      }
      res.add(r);
    }
    return res;
  }

  /**
   * Runs the differential state algorithm and returns the changes that would be applied, without
   * committing them.
   *
   * @param topicName topicName
   */
  @JmxOperation(
      desc = "Simulate the changes that a differential reload would trigger.",
      params = "topicName")
  public String simulateDifferentialReload(final String topicName) {
    // An unknown name gives a text answer rather than an exception, so the JMX caller sees the
    // reason.
    if (!this.source.getTopics().contains(topicName)) {
      return "Topic " + topicName + " not found in the source";
    }

    final AFileSystemCsvTopic topic = getACsvTopic(topicName);
    final IFileEvent<Path> event;
    // We are going to poll, so we don't want anyone to commit before
    synchronized (topic.lock) {
      // The pending state and the committed copy are both taken under topic.lock, so no commit can
      // fall between them.
      final ACsvTopic.PendingState<Path> simulatedPendingState = topic.computePendingStateForDifferentialReload();
      // poll receives a copy of the committed map, so the topic's own committed field is not
      // handed to the simulation.
      final Map<Path, Long> committedCopy = new HashMap<>(topic.committed);
      // We poll the changes without committing them
      event = topic.poll(simulatedPendingState, committedCopy);
    }
    // A null event means the differential poll found nothing.
    if (event == null) {
      return "No changes for differential state";
    }
    // Each section heading is followed by one full name per line. Example: "Differential state: \n
    // New created : \n /d/a.csv\nNew modified : \nNew deleted : \n". A null or empty collection
    // leaves only its heading.
    String res = "Differential state: \n New created : \n ";
    if (event.created() != null && !event.created().isEmpty()) {
      for (ICsvDataProvider<Path> path : event.created()) {
        res += path.getFileInfo().getFullName() + "\n";
      }
    }
    res += "New modified : \n";
    if (event.modified() != null && !event.modified().isEmpty()) {
      for (ICsvDataProvider<Path> path : event.modified()) {
        res += path.getFileInfo().getFullName() + "\n";
      }
    }
    res += "New deleted : \n";
    if (event.deleted() != null && !event.deleted().isEmpty()) {
      for (ICsvDataProvider<Path> path : event.deleted()) {
        res += path.getFileInfo().getFullName() + "\n";
      }
    }
    return res;
  }

  @JmxOperation(
      desc = "Get the committed state of a given topic",
      params = "topicName")
  public String getCommittedState(final String topicName) {
    if (!this.source.getTopics().contains(topicName)) {
      return "Topic " + topicName + " not found in the source";
    }

    return getACsvTopic(topicName).getCommittedState();
  }

  /**
   * Resumes an ICsvSource listening to a topic. It calls a differential reload to ensure no
   * differential changes are lost during the time the topic was paused.
   *
   * @param topicName topicName
   */
  @JmxOperation(
      desc =
          "Resume listening to a topic that was previously stopped. This method calls "
              + "a differential reloading of the topic to process all the changes that happened during the "
              + "time the listening was off",
      params = "topicName")
  public void resumeListen(final String topicName) {
    // Unlike the simulate and get operations, the control operations throw on an unknown topic.
    if (!this.source.getTopics().contains(topicName)) {
      throw new IllegalStateException("Topic " + topicName + " is not defined in the source");
    }
    // Only topics paused through this object can be resumed. A topic paused straight on the
    // watcher service is reported as already started.
    if (!this.pausedTopics.containsKey(topicName)) {
      throw new IllegalStateException("Listening for topic " + topicName + " is already started");
    }
    final AFileSystemCsvTopic topic = this.pausedTopics.get(topicName);
    topic.getWatcherService().resumeWatcher(topic);

    // This runs only after resumeWatcher returns. If resumeWatcher throws, the topic stays
    // recorded as paused.
    this.pausedTopics.remove(topicName);

    // This catches the changes made while the watcher was off. It throws if the topic has no
    // listeners, and by then the watcher is already resumed and the entry removed.
    this.differentialReloadTopic(topicName);
  }

  /**
   * Stops an ICsvSource from listening on a topic.
   *
   * @param topicName topicName
   */
  @JmxOperation(desc = "Pause listening on the given topic", params = "topicName")
  public void pauseListen(final String topicName) {
    // Unknown names are detected by a null from getTopic. Casting null is allowed, so the check
    // after the cast still works.
    final AFileSystemCsvTopic topic = (AFileSystemCsvTopic) (source.getTopic(topicName));
    if (topic == null) {
      throw new IllegalStateException("Topic " + topicName + " is not defined in the source");
    }
    if (this.pausedTopics.containsKey(topicName)) {
      throw new IllegalStateException("Listening for topic " + topicName + " is already paused");
    }
    // The topic is recorded as paused only if pauseWatcher returns normally.
    topic.getWatcherService().pauseWatcher(topic);

    this.pausedTopics.put(topicName, topic);
  }

  /**
   * Fully reload the given topic.
   *
   * @param topicName topic to be fully reloaded.
   */
  @JmxOperation(
      desc =
          "Reinits completely the given topic. "
              + "Triggers a full reloading of all files and directories contained by the "
              + "topic",
      params = " topicName")
  public void fullReloadTopic(final String topicName) {
    if (!this.source.getTopics().contains(topicName)) {
      throw new IllegalStateException("Topic " + topicName + " is not defined in the source");
    }
    final AFileSystemCsvTopic topic = getACsvTopic(topicName);
    // A reload needs at least one listener. Both a null and an empty listener collection lead to
    // the exception.
    if (topic.listeners != null && !topic.listeners.isEmpty()) {
      topic.fullReload();
    } else {
      throw new IllegalStateException(
          "Topic "
              + topicName
              + " has no "
              + "listeners attached. Check that you are listening to the topic");
    }
  }

  /**
   * Triggers a differential reload for the given topic. Compares the current state of the topic
   * with the last know committed state, computes new, modified and deleted elements and notifies it
   * to all the registered listeners. WARNING This method relies on the last modified time of the
   * files to decide whether it has changed or not.
   *
   * @param topicName topic to perform a differential reload.
   */
  @JmxOperation(
      desc =
          "Triggers a differential reload of the topic since the last committed state. "
              + "WARNING This method relies on the last modified time of the files to decide "
              + "whether it has changed or not",
      params = " topicName")
  public void differentialReloadTopic(final String topicName) {
    if (!this.source.getTopics().contains(topicName)) {
      throw new IllegalStateException("Topic " + topicName + " is not defined in the source");
    }
    final AFileSystemCsvTopic topic = getACsvTopic(topicName);
    if (topic.listeners != null && !topic.listeners.isEmpty()) {
      topic.differentialReload();
    } else {
      throw new IllegalStateException(
          "Topic "
              + topicName
              + " has no "
              + "listeners attached. Check that you are listening to the topic");
    }
  }

  /**
   * Returns the topic that extends ACsvTopic or throws <b>IllegalStateException</b>
   *
   * @param topicName topic's name.
   * @return AFileSystemCsvTopic
   * @throws IllegalStateException when the topic cannot be cast
   */
  private AFileSystemCsvTopic getACsvTopic(final String topicName)
      throws IllegalStateException {
    final ICsvTopic<Path> t = this.source.getTopic(topicName);
    // A null from getTopic also fails instanceof, so a missing topic gives this
    // IllegalStateException too.
    if (!(t instanceof ACsvTopic)) {
      throw new IllegalStateException("Topic " + topicName + " does not extend ACsvTopic.");
    }
    return (AFileSystemCsvTopic) t;
  }
}
