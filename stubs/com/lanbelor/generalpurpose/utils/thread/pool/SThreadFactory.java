/*
 * Stand-in for the maker's general-purpose thread factory (class SThreadFactory), which cannot be
 * had. Its threads carry the given name and are daemon threads.
 */
package com.lanbelor.generalpurpose.utils.thread.pool;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class SThreadFactory implements ThreadFactory {

	private final String name;
	private final AtomicInteger count = new AtomicInteger();

	public SThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, name + "-" + count.incrementAndGet());
		t.setDaemon(true);
		return t;
	}
}
