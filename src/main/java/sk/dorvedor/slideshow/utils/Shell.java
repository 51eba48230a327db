package sk.dorvedor.slideshow.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;

/**
 * Static helpers that run one command per process, through sh or su, or through cmd on Windows,
 * and return the exit code and optionally the captured output.
 */
public class Shell {

	public static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("win");
	/**
	 * Windows starts with the timed Process.waitFor; elsewhere processWaitFor polls until
	 * setProcess18Supported is called.
	 */
	private static boolean PROCESS_18_SUPPORTED = IS_WINDOWS;
	/**
	 * Null while root is still being probed. The counter grows on every probe, and from the fifth
	 * probe on, that probe's result is cached for good.
	 */
	private static Boolean rootEnabled;
	private static int rootEnabledCounter;

	/**
	 * Execute command and returns response.
	 *
	 * @param cmd command to execute
	 * @return response
	 * @throws IOException          .
	 * @throws InterruptedException .
	 */
	public static Response processWithOutput(String cmd) throws IOException, InterruptedException {
		return processWithOutput(cmd, false);
	}

	/**
	 * Execute command and returns response.
	 *
	 * @param cmd     command to execute
	 * @param allRoot true to execute all commands as root, otherwise the commands are executed via root only when the phone is rooted
	 * @return response
	 * @throws IOException          .
	 * @throws InterruptedException .
	 */
	public static Response processWithOutput(String cmd, boolean allRoot) throws IOException, InterruptedException {
		return processWithOutput(cmd, allRoot, 0);
	}

	/**
	 * Execute command and returns response.
	 *
	 * @param cmd      command to execute
	 * @param allRoot  true to execute all commands as root, otherwise the commands are executed via root only when the phone is rooted
	 * @param timeoutMillis timeout of the execution of the command in milliseconds. When there command wasn't finished, process is forced to terminate.
	 *                 Zero disables the timeout.
	 * @return response
	 * @throws IOException          .
	 * @throws InterruptedException .
	 */
	public static Response processWithOutput(String cmd, boolean allRoot, int timeoutMillis) throws IOException, InterruptedException {
		Process process = createProcess(allRoot);
		AtomicBoolean shouldRun = new AtomicBoolean(true);
		// writeCommand closes stdin after writing, so the shell exits once this one command
		// finishes.
		writeCommand(process, cmd);

		ByteArrayOutputStream stdoutOutput = new ByteArrayOutputStream();
		ByteArrayOutputStream stderrOutput = new ByteArrayOutputStream();

		// Fill the output
		Thread stdoutThread = new Thread(
				new OutputCopy(stdoutOutput, process.getInputStream(), shouldRun),
				"ShellStdoutCopyThread");
		Thread stderrThread = new Thread(
				new OutputCopy(stderrOutput, process.getErrorStream(), shouldRun),
				"ShellStderrCopyThread");
		stdoutThread.start();
		stderrThread.start();

		// The value goes to processWaitFor as milliseconds, so 5000 waits 5 seconds.
		if (timeoutMillis > 0) {
			if (!processWaitFor(process, timeoutMillis)) {
				process.destroy();
				// Marks the timeout in stderr so callers can tell it apart from normal output.
				stderrOutput.write("\nCommand timeout out".getBytes(Charset.defaultCharset()));
			}
		} else {
			process.waitFor();
		}

		// The copy threads check this flag only between reads. They are given a moment to drain
		// what the ended process wrote, since clearing the flag first could drop all of it; a
		// background child that keeps the pipes open only delays the response by that moment.
		stdoutThread.join(1000);
		stderrThread.join(1000);
		shouldRun.set(false);
		stdoutThread.interrupt();
		stderrThread.interrupt();

		int result;
		try {
			// The process may still be running right after destroy(), and then the result is -1.
			result = process.exitValue();
		} catch (IllegalThreadStateException ex) {
			result = -1;
		}

		return new Response(result, new String(stdoutOutput.toByteArray(), Charset.defaultCharset()),
				new String(stderrOutput.toByteArray(), Charset.defaultCharset()));
	}

	/**
	 * Execute command, output is redirected to /dev/null. This way the output doesn't appear anywhere.
	 *
	 * @param cmd command to execute
	 * @return return code
	 * @throws IOException          .
	 * @throws InterruptedException .
	 */
	public static int process(String cmd) throws IOException, InterruptedException {
		return process(cmd, false);
	}

	/**
	 * Execute command, output is redirected to /dev/null. This way the output doesn't appear anywhere.
	 *
	 * @param cmd     command to execute
	 * @param allRoot true to execute all commands as root, otherwise the commands are executed via root only when the phone is rooted
	 * @return return code
	 * @throws IOException          .
	 * @throws InterruptedException .
	 */
	public static int process(String cmd, boolean allRoot) throws IOException, InterruptedException {
		if (Shell.IS_WINDOWS) {
			return processWindows(cmd);
		} else {
			Process process = createProcess(allRoot);
			try (var err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				 var in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				// The shell discards all output itself. The loops below only drain what is already
				// buffered, because ready() never blocks.
				writeCommand(process, cmd + " > /dev/null 2>&1");
				while (in.ready() && in.readLine() != null) {
					// Pass
				}
				while (err.ready() && err.readLine() != null) {
					// Pass
				}
				return process.waitFor();
			}
		}
	}

	private static int processWindows(String cmd) throws IOException, InterruptedException {
		// cmd /c runs the command once and exits. The merged error stream lets one read loop drain
		// everything.
		Process process = new ProcessBuilder("cmd", "/c", cmd + " > NUL 2>&1").redirectErrorStream(true).start();
		// Closed so cmd never waits for input.
		process.getOutputStream().close();
		try (var outputStream = process.getInputStream()) {
			byte[] buffer = new byte[1024];
			while (outputStream.read(buffer) >= 0) {
				// Pass
			}
		}
		return process.waitFor();
	}

	/**
	 * Root counts as available when su can list /system with an exit code of 0 and empty stderr.
	 * Windows never has root.
	 */
	public static boolean isRootEnabled() {
		if (rootEnabled != null) {
			return rootEnabled;
		}
		if (IS_WINDOWS) {
			return false;
		}
		try {
			Response response = processRootCheck();
			if (response.getStderr().isEmpty() && response.getResult() == 0) {
				if (rootEnabledCounter++ >= 4) {
					rootEnabled = true;
				}
				return true;
			}
		} catch (InterruptedException ex) {
			// Restores the interrupt flag that catching the exception cleared.
			Thread.currentThread().interrupt();
		} catch (Exception ex) {
			// pass
		}
		if (rootEnabledCounter++ >= 4) {
			rootEnabled = false;
		}
		return false;
	}

	/**
	 * Exit code plus the captured stdout and stderr text.
	 */
	public static class Response {
		private final String stdout;
		private final String stderr;
		private final int result;

		public Response(int result, String stdout, String stderr) {
			this.stdout = stdout;
			this.stderr = stderr;
			this.result = result;
		}

		public String getStdout() {
			return stdout;
		}

		public String getStderr() {
			return stderr;
		}

		public int getResult() {
			return result;
		}

		@Override
		public String toString() {
			return "{" +
					"stdout=" + stdout.replace("<br>", " ") +
					", stderr=" + stderr.replace("<br>", " ") +
					", result=" + result +
					'}';
		}
	}

	/**
	 * Stdout is read and discarded; only stderr and the exit code matter to isRootEnabled.
	 */
	private static Response processRootCheck() throws IOException, InterruptedException {
		Process process = Runtime.getRuntime().exec("su");
		try (BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			 BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			writeCommand(process, "ls -la /system");
			StringBuilder errBuilder = new StringBuilder();
			String temp;
			while ((temp = err.readLine()) != null) {
				errBuilder.append(temp);
			}
			while (in.readLine() != null) {
				// Pass
			}
			int result = process.waitFor();
			return new Response(result, "", errBuilder.toString());
		}
	}

	private static void writeCommand(Process process, String cmd) throws IOException {
		try (OutputStream out = process.getOutputStream()) {
			// The trailing newline ends the line so the shell runs it. Closing the stream then
			// ends the shell's input.
			out.write((cmd + " \n").getBytes(Charset.defaultCharset()));
			out.flush();
		}
	}

	/**
	 * Creates process, but don't wait for finishing it.
	 *
	 * @param allRoot true to execute all commands as root, otherwise the commands are executed via root only when the phone is rooted
	 * @return Created process.
	 * @throws IOException {@link Runtime#exec(String)}
	 */
	private static Process createProcess(boolean allRoot) throws IOException {
		// Runtime.exec(String) splits on whitespace, so "cmd /q /k" becomes three arguments.
		return Runtime.getRuntime().exec(getCmd(allRoot));
	}

	/**
	 * You can use this command to construct the {@link Runtime#exec(String) } command. This returns the root command if the phone
	 * is rooted, otherwise returns the normal shell command.
	 *
	 * @param allRoot true to execute all commands as root, otherwise the commands are executed via root only when the phone is rooted
	 * @return command to construct the {@link Runtime#exec(String) } command
	 */
	public static String getCmd(boolean allRoot) {
		if (IS_WINDOWS) {
			return "cmd /q /k";
		} else {
			// With allRoot false this may run the root probe, which starts its own su process.
			return allRoot || isRootEnabled() ? "su" : "sh";
		}
	}

	private Shell() {
	}

	/**
	 * As of JAVA 8 {@link Process#waitFor(long, TimeUnit)} is available, this function
	 * emulates this behavior by returning false when the process is still running.
	 * If the process has finished, the waitFor function returns true.
	 * <p>
	 * Why returns the false when the process is running? Because it is needed to call {@link Process#destroy()}.
	 *
	 * @param process process to wait for.
	 * @param timeout timeout in milliseconds.
	 * @return true when the process has finished, false otherwise.
	 * @throws InterruptedException .
	 */
	public static boolean processWaitFor(Process process, long timeout) throws InterruptedException {
		if (PROCESS_18_SUPPORTED) {
			return process.waitFor(timeout, TimeUnit.MILLISECONDS);
		} else {
			long remainingNanos = TimeUnit.MILLISECONDS.toNanos(timeout);

			if (processHasExited(process)) {
				return true;
			}

			// A non-positive timeout checks only once and never sleeps.
			if (timeout <= 0) {
				return false;
			}

			// The deadline uses nanoTime, so wall-clock changes don't affect it.
			final long deadline = System.nanoTime() + remainingNanos;
			do {
				// Sleeps at most 200 ms, and at least 1 ms. For example, 1500 ms left sleeps 200
				// ms, and 0.4 ms left sleeps 1 ms.
				Thread.sleep(Math.min(TimeUnit.NANOSECONDS.toMillis(remainingNanos) + 1, 200));
				if (processHasExited(process)) {
					return true;
				}
				remainingNanos = deadline - System.nanoTime();
			} while (remainingNanos > 0);
			return false;
		}
	}

	/**
	 * @param process The process.
	 * @return true if the process has exited.
	 */
	public static boolean processHasExited(Process process) {
		try {
			// exitValue throws while the process runs, which makes it a non-blocking check.
			process.exitValue();
			return true;
		} catch (IllegalThreadStateException e) {
			return false;
		}
	}

	/**
	 * Sets Java 1.8 as supported, the {@link Process#waitFor(long, TimeUnit)} was introduced in it.
	 *
	 * @see #processWaitFor(Process, long)
	 * @see #processHasExited(Process)
	 */
	public static void setProcess18Supported() {
		PROCESS_18_SUPPORTED = true;
	}

	private static class OutputCopy implements Runnable {

		private final ByteArrayOutputStream output;
		private final InputStream inputStream;
		private final AtomicBoolean shouldRun;

		public OutputCopy(ByteArrayOutputStream output, InputStream inputStream, AtomicBoolean shouldRun) {
			this.output = output;
			this.inputStream = inputStream;
			this.shouldRun = shouldRun;
		}

		@Override
		public void run() {
			try {
				byte[] temp = new byte[256];
				int read;
				// Stops at end of stream, on a zero-byte read, or once shouldRun is cleared.
				while (shouldRun.get() && (read = inputStream.read(temp)) > 0) {
					output.write(temp, 0, read);
				}
			} catch (IOException ex) {
				// pass - just closing
			} finally {
				IOUtils.closeQuietly(output);
			}
		}

	}
}
