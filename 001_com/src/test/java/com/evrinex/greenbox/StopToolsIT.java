package com.evrinex.greenbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The stop tools find a service through the port cache and stop it through its shutdown port.
 */
public class StopToolsIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each service gets its own folder, and so its own port cache: a service stopped through its
	 * shutdown port also runs bin/BlueBox stop, which must not meet the next test's service.
	 */
	private File dir;

	private ServerProcess startService() throws Exception {
		dir = tmp.newFolder();
		return new ServerProcess(dir, ServerProcess.isolated(dir), Collections.<String>emptyList(), "-s");
	}

	private String tool(String mainClass, String... args) throws Exception {
		return ServerProcess.java(dir, ServerProcess.isolated(dir), mainClass, args);
	}

	private static void assertStops(ServerProcess service) throws InterruptedException {
		assertTrue("still running", service.process.waitFor(20, TimeUnit.SECONDS));
	}

	@Test
	public void shutdownStopsTheCachedServiceAndReportsOneThatIsNotRunning() throws Exception {
		try (ServerProcess service = startService()) {
			assertEquals(service.port + " \n", tool("com.evrinex.support.GetPort"));
			String out = tool("com.evrinex.greenbox.Shutdown");
			assertTrue(out, out.startsWith("A server is running on port " + service.port + ", and shutdown port "));
			assertStops(service);
			assertEquals("", tool("com.evrinex.support.GetPort"));
		}
		// A service that ends without its shutdown port leaves its port in the cache.
		int port;
		try (ServerProcess service = startService()) {
			port = service.port;
		}
		assertEquals("No server is running on port " + port + ".\n", tool("com.evrinex.greenbox.Shutdown"));
	}

	@Test
	public void haltShutdownAllAndTheOtherShutdownStopTheService() throws Exception {
		try (ServerProcess service = startService()) {
			String out = tool("com.evrinex.greenbox.Halt");
			assertTrue(out, out.startsWith("A server is running on port " + service.port));
			assertStops(service);
		}
		try (ServerProcess service = startService()) {
			String out = tool("com.evrinex.greenbox.Shutdown", "all");
			assertTrue(out, out.startsWith("A server is running on port " + service.port));
			assertStops(service);
			assertFalse(new File(dir, "BlueBox Server.2010.0@").exists());
		}
		try (ServerProcess service = startService()) {
			String out = tool("com.melbevo.greenbox.Shutdown");
			assertTrue(out, out.startsWith("A server is running on port " + service.port));
			assertStops(service);
		}
	}
}
