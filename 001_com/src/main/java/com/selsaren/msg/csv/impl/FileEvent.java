package com.selsaren.msg.csv.impl;

import com.selsaren.msg.csv.ICSVTopic;
import com.selsaren.msg.csv.ICsvDataProvider;
import com.selsaren.msg.csv.IFileEvent;

import java.util.Collection;

/**
 * 
 * Default implementation of {@link IFileEvent}.
 *
 *
 * @param <IdT> The file identifier type
 * @param <ProviderT> The type of providers implementing the ICsvDataProvider interface
 */
public class FileEvent<IdT, ProviderT extends ICsvDataProvider<IdT>>
		implements IFileEvent<IdT> {

	/** Topic */
	protected final ICSVTopic<IdT> topic;
	
	/** Created providers */
	protected final Collection<? extends ProviderT> created;

	/** Modified providers */
	protected final Collection<? extends ProviderT> modified;

	/** Deleted providers */
	protected final Collection<? extends ProviderT> deleted;

	/**
	 * Constructor.
	 *
	 * @param topic
	 * @param created
	 * @param modified
	 * @param deleted
	 */
	public FileEvent(
			ICSVTopic<IdT> topic,
			Collection<? extends ProviderT> created,
			Collection<? extends ProviderT> modified,
			Collection<? extends ProviderT> deleted) {
		super();
		// The collections are kept by reference, not copied, so later changes made by the caller
		// show through the accessors.
		this.topic = topic;
		this.created = created;
		this.modified = modified;
		this.deleted = deleted;
	}



	/* (non-Javadoc)
	 * @see com.selsaren.msg.csv.IFileEvent#created()
	 */
	@Override
	public Collection<? extends ProviderT> created() {
		// Returns the stored collection itself, which is null if the constructor was given null.
		return this.created;
	}

	/* (non-Javadoc)
	 * @see com.selsaren.msg.csv.IFileEvent#modified()
	 */
	@Override
	public Collection<? extends ProviderT> modified() {
		return this.modified;
	}

	/* (non-Javadoc)
	 * @see com.selsaren.msg.csv.IFileEvent#deleted()
	 */
	@Override
	public Collection<? extends ProviderT> deleted() {
		return this.deleted;
	}

	@Override
	public ICSVTopic<IdT> getTopic() {
		return this.topic;
	}
	
	@Override
	public String toString() {
		// Dereferences topic, so this throws NullPointerException for an event built with a null
		// topic.
		return this.getClass().getSimpleName() 
				+ " (topic=" + topic.getName()
				+ ",created=" + this.created 
				+ ", modified="+ this.modified 
				+ ", deleted=" + this.deleted 
				+ ")";
	}
}
