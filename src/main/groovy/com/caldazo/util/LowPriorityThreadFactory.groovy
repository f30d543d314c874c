/*
 * Supplies threads that run each task at minimum priority, so background work yields to other
 * threads.
 */
package com.caldazo.util

import java.util.concurrent.ThreadFactory

/**
 * A <code>ThreadFactory</code> that creates new threads with lowered
 * priority and daemon mode on.
 *
 */
class LowPriorityThreadFactory implements ThreadFactory, Serializable {

	private static final long serialVersionUID = 1L

	Thread newThread(Runnable r) {
		Thread out = new Thread(r)
		out.priority = Thread.MIN_PRIORITY
		// Daemon threads never keep the JVM from exiting.
		out.daemon = true
		out
	}

}
