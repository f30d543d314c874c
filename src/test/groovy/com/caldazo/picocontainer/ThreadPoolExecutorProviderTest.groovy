/*
 * Checks that ThreadPoolExecutorProvider builds an executor that grows to its thread count before
 * queueing, using the threads setting or else the processor count, queues the rest without
 * rejecting any, and shuts down on stop.
 */
package com.caldazo.picocontainer

import com.caldazo.configuration.BaseConfiguration

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.junit.Test

class ThreadPoolExecutorProviderTest {

    static ThreadPoolExecutor provide(Map<String, String> settings) {
        BaseConfiguration configuration = new BaseConfiguration('none')
        configuration.putAll(settings)
        new ThreadPoolExecutorProvider().provide(configuration)
    }

    @Test
    void growsToTheConfiguredThreadsThenQueuesAndRejectsNone() {
        ThreadPoolExecutor executor = provide(threads: '3')
        CountDownLatch latch = new CountDownLatch(1)
        CountDownLatch done = new CountDownLatch(10)
        // Every task blocks on latch, so none finishes: with threads set to 3, three tasks start
        // threads and the other seven queue.
        10.times { executor.execute { latch.await(); done.countDown() } }
        assert executor.poolSize == 3
        assert executor.queue.size() == 7
        latch.countDown()
        // Once the latch opens, queued tasks run as threads free up, and all ten count down.
        assert done.await(10, TimeUnit.SECONDS)
        new ThreadPoolExecutorProvider().stop(executor)
        assert executor.shutdown
    }

    @Test
    void growsToTheProcessorCountWhenThreadsIsUnset() {
        int processors = Runtime.runtime.availableProcessors()
        ThreadPoolExecutor executor = provide([:])
        CountDownLatch latch = new CountDownLatch(1)
        (processors + 1).times { executor.execute { latch.await() } }
        assert executor.poolSize == processors
        latch.countDown()
        executor.shutdown()
    }

}
