package com.selsaren.msg.csv.impl;

import com.selsaren.msg.csv.IParserResource;
import com.selsaren.msg.csv.IParserResourceFactory;

/**
 * Thread used by {@link ParserThreadFactory}.
 */
public class ParserThread extends Thread {

	/** Parser resource factory */
	protected final IParserResourceFactory factory;

	/** Attached resource */
	protected IParserResource resource;

	/**
	 * Constructor.
	 *
	 */
	public ParserThread(IParserResourceFactory factory) {
		this.factory = factory;
	}

	/**
	 * Constructor.
	 *
	 * @param group
	 * @param target
	 * @param name
	 */
	public ParserThread(ThreadGroup group, Runnable target, String name, IParserResourceFactory factory) {
		super(group, target, name);
		this.factory = factory;
	}

	/**
	 * @return {@link #resource}
	 */
	public IParserResource getResource() {
		return resource;
	}

	/**
	 * The resource is created on the thread that will use it, before any task runs, so getResource
	 * is null only before run starts.
	 */
	@Override
	public void run() {
		// Let the parser build everything it needs on its thread
		resource = factory.create();

		// Run the target
		super.run();
	}

}
