/*
 * Builds a ThreadPoolExecutor for a PicoContainer and shuts it down when the container stops.
 * provide wraps a LinkedBlockingQueue in a DynamicBlockingQueue, builds the executor on that
 * queue, then gives the queue the executor. Because hasLifecycle answers true for every type, the
 * container calls stop, which shuts the executor down.
 */
package com.caldazo.picocontainer

import com.caldazo.concurrent.DynamicBlockingQueue
import com.caldazo.configuration.Configuration
import com.caldazo.util.LowPriorityThreadFactory

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.picocontainer.injectors.Provider
import org.picocontainer.lifecycle.NullLifecycleStrategy

/**
 * Provides (and disposes of) a {@link ThreadPoolExecutor}.
 */
class ThreadPoolExecutorProvider extends NullLifecycleStrategy implements Provider {

	private static final long serialVersionUID = 1L

	@Override
	boolean hasLifecycle(Class<?> type) {
		true
	}

	@Override
	void stop(component) {
		component.shutdown()
	}

	ThreadPoolExecutor provide(Configuration configuration) {
		DynamicBlockingQueue queue = new DynamicBlockingQueue<Runnable>(queue: new LinkedBlockingQueue<Runnable>())
		// A null configuration or a missing, zero or non-integer value falls back to the processor
		// count; "-4" passes the integer check and becomes 4 threads.
		String threads = configuration?.threads
		// Configured thread count if it is an integer, otherwise one thread per processor
		ThreadPoolExecutor executor = new ThreadPoolExecutor(
			0,
			(threads?.integer ? Math.abs(threads as int) : 0) ?: Runtime.runtime.availableProcessors(),
			1L,
			TimeUnit.HOURS,
			queue)
		// Set after construction, since the executor must already exist and take the queue in its
		// constructor.
		queue.executor = executor
		executor.threadFactory = new LowPriorityThreadFactory()
		return executor
	}

}
