/*
 * Exercises Executable, which runs shell commands one after another and acts as a cancellable
 * task, covering ${...} substitution, a working directory, buffered or tail-queued stdout, exit
 * values per command, stopping on failure, and cancelling a running process.
 */
package com.caldazo.exec

import java.util.concurrent.CancellationException

import org.apache.commons.exec.ExecuteException
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ExecutableTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    @Test
    void runsCommandsWithSubstitutionsInAWorkingDirectory() {
        File directory = new File(folder.root, 'work')
        Executable executable = new Executable('echo ${word}', 'pwd').substitute('word', 'hello').in(directory).bufferStdout()
        executable.run()
        // Stdout from both commands lands in one buffer, one line each.
        assert executable.get().output.toString().readLines() == ['hello', directory.canonicalPath]
        assert executable.exitValues == [0, 0]
    }

    @Test
    void queuesOnlyTheLastLines() {
        // The Groovy string holds a literal backslash-n, which printf turns into newlines;
        // queueStdout(2) keeps only the last two of the three lines.
        Executable executable = new Executable('printf a\\nb\\nc').queueStdout(2)
        executable.run()
        assert executable.output as List == ['b', 'c']
    }

    @Test
    void checksExitValues() {
        // expect(1) makes false's 1 a success, but true's 0 then counts as a failure, and is
        // recorded as an ExecuteException in place of the exit value.
        Executable expected = new Executable('false', 'true').expect(1)
        expected.run()
        assert expected.exitValues[0] == 1
        assert expected.exitValues[1] instanceof ExecuteException

        // stopOnFailure cancels after the first failing command, so true never runs and get throws
        // CancellationException.
        Executable stopping = new Executable('false', 'true').stopOnFailure()
        stopping.run()
        assert stopping.cancelled
        assert stopping.exitValues.size() == 1 && stopping.exitValues[0] instanceof ExecuteException
        try {
            stopping.get()
            assert false
        } catch (CancellationException ok) {
        }
    }

    @Test
    void cancelsALongCommand() {
        Executable executable = new Executable('sleep 30')
        Thread thread = Thread.start { executable.run() }
        // Polling until the process runs keeps cancel from coming before it has started.
        while (!executable.running) {
            Thread.sleep(10)
        }
        assert executable.cancel(true)
        // The 5 s join is far shorter than the 30 s sleep, so a finished thread shows that cancel
        // ended the process.
        thread.join(5000)
        assert !thread.alive && executable.cancelled
    }

}
