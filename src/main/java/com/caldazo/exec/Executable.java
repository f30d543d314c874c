/*
 * Runs a list of external commands one after another through Apache Commons Exec, as a cancellable
 * Future. Callers configure it fluently, then call run, which hands control to a FutureTask
 * wrapping ExecuteStreamHandlerImpl. That class is both the task body and the stream handler: for
 * each process it gives stdout and stderr to the two pumpers, runs each pumper on its own thread
 * and joins both when the process ends. Pumper output is kept across commands. Exit values or
 * exceptions collect in exitValues. Loggers, future and streams are transient; readObject rebuilds
 * them through init.
 */
package com.caldazo.exec;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteStreamHandler;
import org.apache.commons.exec.Executor;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Executable implements RunnableFuture<Executable>, Serializable {
	
	private static final long serialVersionUID = 8L;

	/**
	 * The handler sets stream before the pumper's thread starts and clears it afterwards; output
	 * is what getOutput and getError expose.
	 */
	public static abstract class StreamPumper<T> implements Runnable, Serializable {

		private static final long serialVersionUID = -2282419048545498727L;
		
		protected transient InputStream stream;
		
		protected T output;
		
		public StreamPumper(T output) {
			this.output = output;
		}

	}

	/**
	 * Stores one queue entry per line, decoded with the outer encoding; -1 disables a limit.
	 */
	public class QueueStreamPumper extends StreamPumper<ConcurrentLinkedQueue<String>> {

		private static final long serialVersionUID = -8753895328547724538L;
		
		private final int maxLines;
		
		private final int maxLineLength;

		public QueueStreamPumper() {
			this(-1, -1);
		}

		public QueueStreamPumper(int maxLines) {
			this(maxLines, -1);
		}

		public QueueStreamPumper(int maxLines, int maxLineLength) {
			super(new ConcurrentLinkedQueue<String>());
			this.maxLines = maxLines;
			this.maxLineLength = maxLineLength;
		}

		public void run() {
			if (stream == null) {
				return;
			}
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream, encoding), 256);
				String line = null;
				while ((line = reader.readLine()) != null) {
					if (maxLineLength > -1 && line.length() > maxLineLength) {
						output.add(new String(line.substring(0, maxLineLength).toCharArray()));
					} else {
						output.add(line);
					}
					// Drops the oldest entry once over the limit: with maxLines 2, lines a, b, c
					// leave b, c.
					if (maxLines > -1 && output.size() > maxLines) {
						output.poll();
					}
				}
			} catch (IOException ex) {
				// ignored
			}
		}

	}

	/**
	 * Keeps raw text, line breaks included, trimming from the front: with limit 5, "abcdefg"
	 * becomes "cdefg".
	 */
	public class BufferStreamPumper extends StreamPumper<StringBuffer> {

		private static final long serialVersionUID = -8699014458525194564L;
		
		private final int maxBufferLength;

		public BufferStreamPumper() {
			this(-1);
		}

		public BufferStreamPumper(int maxBufferLength) {
			super(new StringBuffer());
			this.maxBufferLength = maxBufferLength;
		}

		public void run() {
			if (stream == null) {
				return;
			}
			int count;
			char buf[] = new char[256];
			try {
				InputStreamReader reader = new InputStreamReader(stream, encoding);
				while (stream != null && (count = reader.read(buf)) != -1) {
					output.append(buf, 0, count);
					if (maxBufferLength > -1 && output.length() > maxBufferLength) {
						output.delete(0, output.length() - maxBufferLength);
					}
				}
			} catch (IOException ex) {
				// ignored
			}
		}

	}

	/**
	 * Reads and discards everything; output stays null, so getOutput or getError then returns
	 * null.
	 */
	private static class NullStreamPumper extends StreamPumper<Object> {

		private static final long serialVersionUID = 6790148206019003388L;
		private static final byte[] buf = new byte[256];

		NullStreamPumper() {
			super(null);
		}

		public void run() {
			try {
				while (stream != null && stream.read(buf) != -1) {
					;
				}
			} catch (IOException ex) {
				// ignored
			}
		}

	}

	private class ExecuteStreamHandlerImpl implements ExecuteStreamHandler, Runnable {

		private Thread errorThread;
		
		private Thread outputThread;

		public void setProcessErrorStream(InputStream stream) {
			stderrPumper.stream = stream;
		}

		/**
		 * The process's stdin is left unused.
		 */
		public void setProcessInputStream(OutputStream stream) {
		}

		public void setProcessOutputStream(InputStream stream) {
			stdoutPumper.stream = stream;
		}

		public void start() {
			// Plain threads unless a factory was set.
			errorThread = (threadFactory == null ? new Thread(stderrPumper) : threadFactory.newThread(stderrPumper));
			errorThread.start();
			outputThread = (threadFactory == null ? new Thread(stdoutPumper) : threadFactory.newThread(stdoutPumper));
			outputThread.start();
		}

		/**
		 * Joining both threads means all output has been read before stop returns. Clearing the
		 * streams afterwards readies the pumpers for the next command.
		 */
		public void stop() {
			try {
				errorThread.join();
			} catch (InterruptedException ex) {
				// ignored
			}
			try {
				outputThread.join();
			} catch (InterruptedException ex) {
				// ignored
			}
			
			outputThread = null;
			errorThread = null;
			
			stderrPumper.stream = null;
			stdoutPumper.stream = null;
		}

		public void run() {
			running = true;
			
			// One executor serves every command; exit values outside expectedExitValues make
			// execute throw an ExecuteException, which is an IOException and is caught below.
			Executor executor = new DefaultExecutor();
			executor.setExitValues(expectedExitValues);
			executor.setStreamHandler(this);
			executor.setWorkingDirectory(workingDirectory);

			int exitValue = -1;
			long then;

			// Cancelling ends the loop before the next command; null commands are skipped.
			for (Iterator<?> it = commands.iterator(); it.hasNext() && !isCancelled();) {
				Object command = it.next();
				if (command == null) {
					continue;
				}

				// ${name} placeholders in the command are filled from substitutions.
				CommandLine line = CommandLine.parse(command.toString(), substitutions);
				then = currentTimeMillis();

				try {
					log.trace("executing {}", line);

					// exitValues gets one entry per executed command, in order: the Integer exit
					// value, or the exception on failure.
					exitValue = executor.execute(line);
					synchronized (exitValues) {
						exitValues.add(exitValue);
					}

					log.trace("executed  {}", line);
					// The timing line appears only at debug level, because at trace level the two
					// trace lines already cover the command.
					if (log.isDebugEnabled() && !log.isTraceEnabled()) {
						log.debug("{} ms: {}", delta(then), StringUtils.join(line.toStrings(), " "));
					}
				} catch (IOException ex) {
					synchronized (exitValues) {
						exitValues.add(ex);
					}

					log.warn("{} exited after {} ms with {}", new Object[] {
							StringUtils.join(line.toStrings(), " "), delta(then), ExceptionUtils.getRootCauseMessage(ex)
					});
					
					if (stopOnFailure) {
						// cancel(false) marks the future cancelled without interrupting this
						// thread, so the loop stops after this command and get throws
						// CancellationException.
						cancel(false);
					}
				}
			}
			
			// Output is logged once, after all commands, to loggers named after the class with
			// "Output" and "Error" appended.
			logOutput();

			logError();
		}

		private void logError() {
			if (errorLog.isDebugEnabled() && stderrPumper != null && stderrPumper.output != null) {
				String output = toString(stderrPumper.output);
				if (StringUtils.isNotBlank(output)) {
					errorLog.debug(output);
				}
			}
		}

		private void logOutput() {
			if (outputLog.isDebugEnabled() && stdoutPumper != null && stdoutPumper.output != null) {
				String output = toString(stdoutPumper.output);
				if (StringUtils.isNotBlank(output)) {
					outputLog.debug(output);
				}
			}
		}
		
		long delta(long then) {
			return currentTimeMillis() - then;
		}
		
		/**
		 * Joins queue lines or array items with the system line separator; a StringBuffer goes
		 * through String.valueOf.
		 */
		String toString(Object output) {
			if (output instanceof Iterable<?>) {
				return StringUtils.join(((Iterable<?>) output).iterator(), StringUtils.defaultString(SystemUtils.LINE_SEPARATOR, "\n"));
			} else if (output instanceof Object[]) {
				return StringUtils.join((Object[]) output, StringUtils.defaultString(SystemUtils.LINE_SEPARATOR, "\n"));
			} else {
				return String.valueOf(output);
			}
		}

	}

	private transient Logger log;
	
	private transient Logger outputLog;
	
	private transient Logger errorLog;

	private transient FutureTask<Executable> future;
	
	/**
	 * Set when run starts and never reset, so isRunning also checks isDone.
	 */
	private transient volatile boolean running;

	private File workingDirectory;

	private Iterable<?> commands;
	
	private Map<String, Object> substitutions = new ConcurrentSkipListMap<String, Object>();

	private String encoding = Charset.defaultCharset().name();

	private ThreadFactory threadFactory;

	/**
	 * By default both streams keep every line, with no limit.
	 */
	private StreamPumper<?> stdoutPumper = new QueueStreamPumper();
	
	private StreamPumper<?> stderrPumper = new QueueStreamPumper();

	private List<Object> exitValues;
	
	private boolean stopOnFailure = false;
	
	/**
	 * A single zero, so only exit value 0 counts as success.
	 */
	private int[] expectedExitValues = new int[1];	
	
	public Executable(Object... commands) {
		// A null array becomes an empty command list.
		this(commands == null ? null : Arrays.asList(commands));
	}

	public Executable(Iterable<?> commands) {
		this.commands = (commands == null ? Collections.EMPTY_LIST : commands);
		
		init();
	}
	
	private void init() {
		future = new FutureTask<Executable>(new ExecuteStreamHandlerImpl(), this);
		
		log = LoggerFactory.getLogger(getClass());
		outputLog = LoggerFactory.getLogger(getClass().getName().concat("Output"));
		errorLog = LoggerFactory.getLogger(getClass().getName().concat("Error"));
		
		// Capacity hint: the command count when known, else 3.
		exitValues = new ArrayList<Object>(commands instanceof Collection<?> ? ((Collection<?>) commands).size() : 3);
	}	
	
	/**
	 * Non-File values are turned into a path with toString, and the directory and its parents are
	 * created; null keeps the current directory.
	 */
	public Executable in(Object workingDirectory) {
		if (workingDirectory != null) {
			this.workingDirectory = (workingDirectory instanceof File ?
				(File) workingDirectory : new File(workingDirectory.toString()));
			
			this.workingDirectory.mkdirs();
		}
		return this;
	}
	
	public Executable encoding(String encoding) {
		// Checked only when assertions are enabled.
		assert encoding != null;
		assert Charset.availableCharsets().containsKey(encoding);
		this.encoding = encoding;
		return this;
	}
	
	public Executable stdout(StreamPumper pumper) {
		// Null means the stream is drained and discarded.
		stdoutPumper = pumper == null ? new NullStreamPumper() : pumper;
		return this;
	}

	public Executable stderr(StreamPumper pumper) {
		stderrPumper = pumper == null ? new NullStreamPumper() : pumper;
		return this;
	}

	public Executable ignoreStdout() {
		return stdout(null);
	}

	public Executable ignoreStderr() {
		return stderr(null);
	}

	public Executable bufferStdout() {
		return stdout(new BufferStreamPumper());
	}

	public Executable bufferStderr() {
		return stderr(new BufferStreamPumper());
	}

	public Executable bufferStdout(int maxBufferLength) {
		return stdout(new BufferStreamPumper(maxBufferLength));
	}

	public Executable bufferStderr(int maxBufferLength) {
		return stderr(new BufferStreamPumper(maxBufferLength));
	}

	public Executable queueStdout() {
		return stdout(new QueueStreamPumper());
	}

	public Executable queueStderr() {
		return stderr(new QueueStreamPumper());
	}

	public Executable queueStdout(int maxLines) {
		return stdout(new QueueStreamPumper(maxLines));
	}

	public Executable queueStderr(int maxLines) {
		return stderr(new QueueStreamPumper(maxLines));
	}

	public Executable queueStdout(int maxLines, int maxLineLength) {
		return stdout(new QueueStreamPumper(maxLines, maxLineLength));
	}

	public Executable queueStderr(int maxLines, int maxLineLength) {
		return stderr(new QueueStreamPumper(maxLines, maxLineLength));
	}
	
	public Executable substitute(String key, Object value) {
		if (key != null && value != null) {
			substitutions.put(key, value);
		}
		
		return this;
	}
	
	public Executable substitute(Map<String, Object> substitutions) {
		if (substitutions == null) {
			return this;
		}
		
		for (Map.Entry<String, Object> e : substitutions.entrySet()) {
			if (e.getKey() != null && e.getValue() != null) {
				this.substitutions.put(e.getKey(), e.getValue());
			}
		}
		
		return this;
	}
	
	/**
	 * Accepts an int[], an Iterable, a Number or text. Unparsable elements are skipped, so ["0", "
	 * 1 ", "x", 2] gives {0, 1, 2}; a single unparsable value keeps the previous setting.
	 */
	public Executable expect(Object values) {
		if (values instanceof int[]) {
			expectedExitValues = ((int[]) values).clone();
		} else if (values instanceof Iterable<?>) {
			List<Integer> parsedValues = new ArrayList<Integer>();
			for (Object o : (Iterable<?>) values) {
				if (o instanceof Number) {
					parsedValues.add(((Number) o).intValue());
				} else if (o != null) {
					try {
						parsedValues.add(Integer.parseInt(String.valueOf(o).trim()));
					} catch (NumberFormatException sink) { }
				}
			}
			expectedExitValues = new int[parsedValues.size()];
			for (int i=0; i<expectedExitValues.length; i++) {
				expectedExitValues[i] = parsedValues.get(i);
			}
		} else if (values instanceof Number) {
			expectedExitValues = new int[] { ((Number) values).intValue() };
		} else if (values != null) {
			try {
				expectedExitValues = new int[] { Integer.parseInt(String.valueOf(values).trim()) };
			} catch (NumberFormatException sink) { }
		}
		
		return this;
	}
	
	public Executable expect(int value) {
		expectedExitValues = new int[] { value };
		return this;
	}
	
	/**
	 * Returns the pumper's live output: a queue of lines, a StringBuffer, or null when ignored.
	 */
	public Object getOutput() {
		return stdoutPumper == null ? null : stdoutPumper.output;
	}

	public Object getError() {
		return stderrPumper == null ? null : stderrPumper.output;
	}

	public List<Object> getExitValues() {
		// A read-only view, not a copy; the run thread appends while holding the lock on
		// exitValues.
		return Collections.unmodifiableList(exitValues);
	}
	
	public Executable stopOnFailure() {
		stopOnFailure = true;
		return this;
	}
	
	public ThreadFactory getThreadFactory() {
		return threadFactory;
	}

	public Executable withThreadFactory(ThreadFactory factory) {
		this.threadFactory = factory;
		return this;
	}
	
	public boolean isRunning() {
		if (running && !isDone()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * FutureTask runs only once, so a second call does nothing.
	 */
	public void run() {
		future.run();
	}

	public boolean cancel(boolean mayInterruptIfRunning) {
		return future.cancel(mayInterruptIfRunning);
	}

	public Executable get() throws InterruptedException, ExecutionException {
		return future.get();
	}

	public Executable get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
			TimeoutException {
		return future.get(timeout, unit);
	}

	public boolean isCancelled() {
		return future.isCancelled();
	}

	public boolean isDone() {
		return future.isDone();
	}
	
	/**
	 * Rebuilds the future, so a deserialized instance is a fresh, unstarted task with no exit
	 * values.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		init();
	}
	
	/**
	 * Overridable clock used for the logged durations.
	 */
	protected long currentTimeMillis() {
		return System.currentTimeMillis();
	}

}
