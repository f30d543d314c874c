/*
 * A BlockingQueue for a ThreadPoolExecutor with no core threads: it refuses work while the
 * executor can still start a thread and has none idle, so the executor grows to its maximum
 * before anything is queued; at the maximum it queues, so no task is rejected.
 */
package com.caldazo.concurrent

import java.util.concurrent.BlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Hands its work to the wrapped {@code queue} and decides offers by the state of {@code executor}.
 */
class DynamicBlockingQueue<E> implements BlockingQueue<E> {

	@Delegate
	BlockingQueue<E> queue

	ThreadPoolExecutor executor

	/** Worker threads waiting in take or poll for a task. */
	private final AtomicInteger idle = new AtomicInteger()

	@Override
	boolean offer(E e) {
		if (executor != null && executor.poolSize < executor.maximumPoolSize && queue.size() >= idle.get()) {
			return false
		}
		queue.offer(e)
	}

	@Override
	E take() {
		waiting { queue.take() }
	}

	@Override
	E poll(long timeout, TimeUnit unit) {
		waiting { queue.poll(timeout, unit) }
	}

	private E waiting(Closure<E> wait) {
		idle.incrementAndGet()
		try {
			wait()
		} finally {
			idle.decrementAndGet()
		}
	}

}
