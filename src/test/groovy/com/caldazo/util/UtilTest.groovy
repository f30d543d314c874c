/*
 * Checks Timing's named steps and how TimingProvider logs them, that TimerProvider's stop cancels
 * its Timer, that LowPriorityThreadFactory makes daemon threads at minimum priority, and that
 * StringClone copies a string into a new object and passes null through.
 */
package com.caldazo.util

import com.caldazo.picocontainer.TimerProvider
import com.caldazo.picocontainer.TimingProvider

import org.apache.log4j.Logger
import org.apache.log4j.SimpleLayout
import org.apache.log4j.WriterAppender
import org.junit.Test

class UtilTest {

    @Test
    void timingRecordsNamedStepsAndTheProviderLogsThem() {
        Timing timing = new Timing()
        timing.first()
        // Each step call returns the Timing itself, so calls can chain.
        timing.second().third()
        // Steps appear in call order, each with a decimal millisecond figure.
        assert timing.toString() ==~ /first: [\d.]+ ms, second: [\d.]+ ms, third: [\d.]+ ms/

        StringWriter log = new StringWriter()
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log)
        Logger.getLogger(TimingProvider).addAppender(appender)
        new TimingProvider().stop(new Timing())
        // A Timing with no steps logs nothing at all.
        assert log.toString() == ''
        new TimingProvider().stop(timing)
        Logger.getLogger(TimingProvider).removeAppender(appender)
        assert log.toString().contains(timing.toString())
    }

    @Test
    void timerProviderStopCancelsTheTimer() {
        TimerProvider provider = new TimerProvider()
        Timer timer = provider.provide()
        provider.stop(timer)
        try {
            // A cancelled Timer refuses new tasks with IllegalStateException.
            timer.schedule({} as TimerTask, 0)
            assert false
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    void lowPriorityThreadFactoryGivesDaemonThreadsAtMinimumPriority() {
        Thread thread = new LowPriorityThreadFactory().newThread({} as Runnable)
        assert thread.daemon && thread.priority == Thread.MIN_PRIORITY
    }

    @Test
    void stringCloneGivesAnEqualSeparateString() {
        String original = 'text'
        String copy = StringClone.clone(original)
        assert copy == original && !copy.is(original)
        assert StringClone.clone(null) == null
    }

}
