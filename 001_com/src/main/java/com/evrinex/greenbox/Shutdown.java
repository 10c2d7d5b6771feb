package com.evrinex.greenbox;

import com.evrinex.greenbox.commands.Client;
import com.evrinex.greenbox.misc.PortCache;
import com.evrinex.util.Debug;
import com.evrinex.util.Globals;
import com.evrinex.util.server.Server;
import com.evrinex.workflows.Response;

import java.io.IOException;

/**
 * Sends SHUTDOWN or HALT to running greenbox servers.
 */
public class Shutdown {
	/**
	 * Shutdown greenbox.
	 * 
	 * @param args
	 *            Pass 'all' to shutdown all instances of greenbox; a last
	 *            argument other than 'all' is used as the greenbox home.
	 */
	public static void main(String[] args) {
		Globals.setMainClass(Shutdown.class);
		// Set before PortCache is read, so "all /opt/gb" shuts everything down under that home.
		if ((args.length > 0) && ( !"all".equals(args[args.length - 1]))) {
            System.setProperty("greenbox.home", args[args.length - 1]);
		}

		// Only args[0] selects "all". For example, "/opt/gb all" shuts down one instance and
		// leaves the home unset, since its last argument is "all".
		if ( args == null || args.length == 0 || ( ! "all".equals(args[0]) ) ) {
			// Shut down this instance.
			shutdown(true);
		} else if ( args.length >= 1 && "all".equals(args[0]) ) {
			// Shut down all instances of the server, including this one
			shutdownAll(true);
		}
	}

	/**
	 * @param clean
	 *            If true, sends SHUTDOWN; otherwise sends HALT.
	 */
	static protected void shutdown(boolean clean) {
		// Only the first cached port is used.
		int[] ports = PortCache.getData(null);
		if (ports != null && ports.length > 0) {
			shutdown(ports[0], clean);
			if (Globals.isWindows()) {
				String username = System.getProperty("user.name");
				// Polls up to ten times at one-second intervals, for about ten seconds at most,
				// until this user's service leaves the "net start" list. This happens for HALT as
				// well as SHUTDOWN.
				for (int i = 0; i < 10; i++) {
					// Make sure the ServerName is not in the list.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						// ignore
					}
					if (windowsServicesRunning(username)) { // Service is still
															// running?
						continue;
					} else { // Service is no longer running. Lets get out of
								// the loop.
						break;
					}
				}
			}
		}
	}

	/**
     * @param clean
     *            If true, sends SHUTDOWN and waits for the Windows services
     *            to stop; otherwise sends HALT. The port data is cleared
     *            either way.
     */
	static protected void shutdownAll(boolean clean) {
		int[] ports = PortCache.getData(null);
		if (ports != null && ports.length > 0) {
			shutdownAll(ports, clean);
			if (clean && Globals.isWindows()) {
				// No user name, so any instance of the service counts.
				for (int i = 0; i < 10; i++) {
					// Make sure the ServerName is not in the list.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						// ignore
					}
					if (windowsServicesRunning(null)) { // Service is still
														// running?
						continue;
					} else { // Service is no longer running. Lets get out of
								// the loop.
						break;
					}
				}
			}
			// The cache is cleared whether or not each server answered.
			PortCache.clearData(null);
		}
	}

	/**
	 * @param ports
	 *            The ports of the servers to shut down.
	 * @param clean
	 *            If true, sends SHUTDOWN; otherwise sends HALT.
	 */
	private static void shutdownAll(int[] ports, boolean clean) {
		for (int i = 0; i < ports.length; i++) {
			shutdown(ports[i], clean);
		}
	}

	/**
	 * Shut down the server on the given port.
	 * 
	 * @param port
	 *            The port number.
	 * @param clean
	 *            If true, sends SHUTDOWN; otherwise sends HALT.
	 * 
	 */
	private static void shutdown(int port, boolean clean) {
		// Ask the server for its shutdown port.
		int shutdownPort = getShutdownPort(port);
		// Both 0 (response without a port) and -1 (no server) skip sending.
		if (shutdownPort > 0) {
			System.out.println("A server is running on port " + port + ", and shutdown port " + shutdownPort
					+ ". Terminating.");

			Client client = new Client(null, shutdownPort, 10000);
			try {
				if (clean) {
					client.sendPlainText("SHUTDOWN\n");
				} else {
					client.sendPlainText("HALT\n");
				}
			} catch (IOException ioe) {
				Debug.debug.info("Shutdown.shutdown received: " + ioe.getMessage());
			}
		} else {
			System.out.println("No server is running on port " + port + ".");
		}
	}

	/**
	 * Get the shutdown port for the given port by sending a Ping.
	 * 
	 * <p>
	 * The fourth line of the Ping response has the form:
	 * 
	 * <pre>
	 * Port: port (shutdown port)
	 * </pre>
	 * 
	 * @param port
	 * @return The shutdown port, 0 if it failed to be found, -1 if the server
	 *         wasn't running.
	 */
	private static int getShutdownPort(int port) {
		String[] lines;
		Client client = new Client(null, port, 10000);
		try {
			Response resp = client.send("Ping");
			if (resp == null) {
				return -1;
			}
			String content = resp.getText();
			if (content == null || content.length() == 0) {
				return -1;
			}
			lines = content.split("\n");
			// A fourth line of "Port: 8080 (51234)" yields 51234.
			if (lines.length < 4 || !lines[3].startsWith("Port:")) {
				return 0; // lines[3] didn't exist or didn't contain the port
			}
			int start = lines[3].indexOf('(');
			int end = lines[3].indexOf(')', start + 1);
			// '(' cannot be at index 0 here, because the line starts with "Port:".
			if (start <= 0 || end <= start) {
				return 0; // The line didn't contain "(" or ")", or they were
							// in the wrong order, so we never got the shutdown
							// port
			}
			return Integer.parseInt(lines[3].substring(start + 1, end));
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Checks Windows, via "net start", to see if any services named after
	 * the server are running.
	 * 
	 * @return true if there are services running, false if not. Returns false
	 *         also if we can't read the contents. If a username is specified,
	 *         only the service for that user is looked for.
	 */
	private static boolean windowsServicesRunning(String user) {
		com.evrinex.util.Process p = new com.evrinex.util.Process(new String[] { "net", "start" }, null);
		p.run();
		String list = p.getStdout();
		if (null == list || list.length() == 0) {
			return false; // We don't have anything we can use.
		}
		// "net start" output uses CRLF line endings.
		String[] lines = list.split("\r\n");
		if (lines == null) {
			return false; // We don't have anything we can use.
		}
		String search = Server.getServerName();
		// With a user, the match requires the server name followed by " (" + user + ")". With
		// null, any line starting with the server name counts.
		if (user != null) {
			// Shutting down, so just search for the one.
			search += " (" + user + ")";
		}
		for (String line : lines) {
			// If we find a match, then return true. Otherwise return false.
			if (line.trim().startsWith(search)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Private constructor for the main() class.
	 */
	private Shutdown() {
	}
}
