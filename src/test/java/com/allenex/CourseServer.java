/*
 * This class starts a Python server script as a child process on a port the system picks, reads
 * the URL the script prints first, and stores it in NetWork.BASE_URL. start() and stop() are
 * synchronized on the class, and start() always replaces a running process.
 */
package com.allenex;

import com.allenex.network.NetWork;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts a fresh course server stand-in (stubs/server) on a free loopback port and points the
 * app's NetWork at it. Its state lives in memory, so each start begins from the data folder.
 */
public final class CourseServer {

	private static Process process;

	public static synchronized void start() throws Exception {
		stop();
		process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "0")
				.redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		// Only the first line is read. If the process ends without output, String.valueOf turns
		// null into "null", which fails the match and throws.
		Matcher m = Pattern.compile("(http://[^ ]+/)").matcher(String.valueOf(out.readLine()));
		if (!m.find()) {
			throw new IllegalStateException("course server stand-in did not start");
		}
		NetWork.BASE_URL = m.group(1);
		// A daemon thread keeps reading output until end of stream, so a full pipe buffer cannot
		// stall the child's writes.
		Thread drain = new Thread() {
			public void run() {
				try {
					while (out.readLine() != null) {
					}
				} catch (Exception ignored) {
				}
			}
		};
		drain.setDaemon(true);
		drain.start();
	}

	public static synchronized void stop() {
		if (process != null) {
			process.destroy();
			process = null;
		}
	}
}
