/*
 * Runs the home folder's bin/BlueBox script, and the editor's Server client in a JVM of its own,
 * against a service on a free port, and checks their exact console output. Every process gets
 * ServerProcess.isolated's JAVA_TOOL_OPTIONS with the port added as -Dgreenbox.port, so user.home
 * and the port cache lie in the temporary folder and every JVM started along the way uses the same
 * port. The second test needs a display for the workflow dialog, so it starts Xvfb and runs
 * ServerCalls with the test classes on its class path. Both tests stop the service with the script
 * in a finally block.
 */
package com.evrinex.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrinex.greenbox.ServerProcess;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The service script of the home folder, and the editor's service client that runs it.
 */
public class ServiceScriptIT {
	/**
	 * The service script, looked up under the same home folder that ServerProcess starts GreenBox
	 * from.
	 */
	private static final String SCRIPT = ServerProcess.HOME + "/bin/BlueBox";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Built anew on each call; tmp.getRoot() stays the same within a test, so every script run and
	 * client JVM in one test shares one user.home and one port cache.
	 */
	private Map<String, String> env(int port) {
		return ServerProcess.isolated(tmp.getRoot(), "-Dgreenbox.port=" + port);
	}

	private String script(int port, String command) throws Exception {
		return ServerProcess.run(tmp.getRoot(), env(port), Arrays.asList(SCRIPT, command));
	}

	@Test
	public void scriptStartsReportsAndStopsTheServiceOfItsHome() throws Exception {
		int port = ServerProcess.freePort();
		// The exact text, trailing newline included, before anything has started.
		assertEquals("BlueBox is not running.\n", script(port, "status"));
		try {
			assertEquals("BlueBox is running on port " + port + ".\n", script(port, "start"));
			assertTrue(script(port, "status").contains("is running"));
			// A Ping sent straight to the port shows that the port the script reported is the one
			// the service really answers on.
			String ping = new com.evrinex.greenbox.commands.Client(null, port).send("Ping").getText();
			assertTrue(ping, ping.contains("BlueBox Server"));
		} finally {
			// The stop message includes the shutdown port, which is not known in advance.
			// replaceFirst cuts from that number to the end, so "... shutdown port 51234.
			// Terminating.\nBlueBox is not running.\n" leaves only the expected prefix.
			assertEquals("A server is running on port " + port + ", and shutdown port ",
					script(port, "stop").replaceFirst("\\d+\\. Terminating.\nBlueBox is not running.\n$", ""));
		}
		assertFalse(script(port, "status").contains("is running"));
	}

	@Test
	public void editorServerStartsTheServiceAndManagesItsWorkflows() throws Exception {
		int port = ServerProcess.freePort();
		File output = new File(tmp.getRoot(), "w.out");
		File workflow = tmp.newFile("w.wf");
		Files.write(workflow.toPath(), ("<workflow output=\"" + output + "\" error=\"\">"
				+ "<action id=\"Nothing\"><options/></action></workflow>").getBytes());

		// With -displayfd 1, Xvfb picks a free display itself and writes its number as one line to
		// standard output, which the next line reads.
		Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp").start();
		try {
			String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
			Map<String, String> env = new HashMap<String, String>(env(port));
			env.put("DISPLAY", ":" + display);
			// The folder or jar that ServerCalls was loaded from; it is appended to the home jars
			// so the child JVM can load the test class.
			String testClasses = new File(ServerCalls.class.getProtectionDomain().getCodeSource()
					.getLocation().toURI()).getPath();
			String out = ServerProcess.run(tmp.getRoot(), env, Arrays.asList(
					System.getProperty("java.home") + "/bin/java",
					"-cp", ServerProcess.HOME + "/lib/*:" + testClasses,
					"-Dgreenbox.home=" + ServerProcess.HOME, ServerCalls.class.getName(), workflow.getPath()));
			// One line per println of ServerCalls, in its call order. The list is w.wf=false after
			// enable(false) and null after remove.
			assertEquals("running true\n"
					+ "list w.wf=true\n"
					+ "dialog w.wf=true editable\n"
					+ "list w.wf=false\n"
					+ "workflow " + output + "\n"
					+ "list null\n"
					+ "running false\n", out);
			// The output file named in the submitted workflow has to exist at the end.
			assertTrue(output.exists());
		} finally {
			// Stops the service even when ServerCalls failed before its own Server.stop call.
			script(port, "stop");
			xvfb.destroy();
			xvfb.waitFor();
		}
	}
}
