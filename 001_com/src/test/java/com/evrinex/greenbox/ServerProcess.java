package com.evrinex.greenbox;

import com.evrinex.greenbox.commands.Client;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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
		this(new File(HOME), null, jvmOptions, args);
	}

	/**
	 * @param dir the server's working directory
	 * @param env added to the server's environment, or null
	 * @param jvmOptions options for the server's JVM (e.g. -Duser.home=...)
	 * @param args arguments of GreenBox after the port
	 */
	public ServerProcess(File dir, Map<String, String> env, List<String> jvmOptions, String... args)
			throws Exception {
		port = freePort();
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java",
				"-cp", HOME + "/lib/*", "-Dgreenbox.home=" + HOME));
		command.addAll(jvmOptions);
		command.add("com.evrinex.greenbox.GreenBox");
		command.add("-p");
		command.add(Integer.toString(port));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir)
				.redirectErrorStream(true).redirectOutput(log());
		if (env != null)
			builder.environment().putAll(env);
		process = builder.start();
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

	/**
	 * The environment of a service-mode JVM kept apart from the user's: user.home (the BlueBox
	 * folder's parent) is dir and the port cache is a file in the working directory. As
	 * JAVA_TOOL_OPTIONS these reach the JVMs that its scripts start too.
	 */
	public static Map<String, String> isolated(File dir, String... options) {
		StringBuilder b = new StringBuilder("-Duser.home=" + dir + " -Dbluebox.unittesting=true");
		for (String option : options)
			b.append(' ').append(option);
		return Collections.singletonMap("JAVA_TOOL_OPTIONS", b.toString());
	}

	/** Runs a program in dir with the environment env, waits for it, and returns its output. */
	public static String run(File dir, Map<String, String> env, List<String> command) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir);
		builder.environment().putAll(env);
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return output;
	}

	/** Runs a main class of the home folder's jars in dir, and returns its output. */
	public static String java(File dir, Map<String, String> env, String mainClass, String... args)
			throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java",
				"-cp", HOME + "/lib/*", "-Dgreenbox.home=" + HOME, mainClass));
		command.addAll(Arrays.asList(args));
		return run(dir, env, command);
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
