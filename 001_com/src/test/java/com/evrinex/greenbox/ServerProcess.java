package com.evrinex.greenbox;

import com.evrinex.greenbox.commands.Client;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts GreenBox in its own JVM as the README does, on a free port, and
 * stops it again.
 */
public class ServerProcess implements AutoCloseable {
	public static final String HOME = System.getProperty("greenbox.home");

	public final int port;
	public final Process process;

	/**
	 * @param jvmOptions options for the server's JVM (e.g. -Duser.home=...)
	 * @param args arguments of GreenBox after the port
	 */
	public ServerProcess(List<String> jvmOptions, String... args) throws Exception {
		port = freePort();
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java",
				"-cp", HOME + "/lib/*", "-Dgreenbox.home=" + HOME));
		command.addAll(jvmOptions);
		command.add("com.evrinex.greenbox.GreenBox");
		command.add("-p");
		command.add(Integer.toString(port));
		command.addAll(Arrays.asList(args));
		process = new ProcessBuilder(command).directory(new File(HOME))
				.redirectErrorStream(true).redirectOutput(log())
				.start();
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				client().send("Ping");
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end || !process.isAlive())
					throw new IllegalStateException("GreenBox did not start", e);
				Thread.sleep(200);
			}
		}
	}

	/** The server's output, kept in the module's target folder. */
	private File log() {
		return new File(System.getProperty("basedir", "."), "target/server-" + port + ".log");
	}

	public Client client() {
		return new Client("localhost", port);
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
