package com.ixdaro.source.csv.internal.parser.impl;

import com.ixdaro.source.csv.internal.parser.IParserResource;
import com.ixdaro.source.csv.internal.parser.IParserResourceFactory;

import lombok.Getter;

/**
 * Specific {@link java.lang.Thread} to execute {@link ParserTask parsing tasks}.
 * <p>
 * A {@link ParserThread thread} holds a {@link IParserResource resource}. The
 * {@link ParserTask tasks} executed in this {@link ParserThread thread} are going to use it
 * to reduce resource (byteBuffer, charBuffer...) allocation.
 */
public final class ParserThread extends Thread {

    /**
     * Gets the {@link IParserResource resource} held by the {@link ParserThread thread}.
     *
     * @return The {@link IParserResource resource} held by the {@link ParserThread
     *         thread}.
     */
    @Getter
    private IParserResource resource;

	private final IParserResourceFactory factory;

	public ParserThread(final Runnable target, final String name, final IParserResourceFactory factory) {
        super(null, target, name);
		this.factory = factory;
	}

	@Override
	public void run() {
		this.resource = factory.create();
		super.run();
	}

}
