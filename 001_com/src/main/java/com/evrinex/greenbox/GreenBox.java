package com.evrinex.greenbox;

import com.evrinex.bluebox.BlueBox;
import com.evrinex.greenbox.misc.PortCache;
import com.evrinex.greenbox.server.GreenBoxXMLHandler;
import com.evrinex.greenbox.server.Server;
import com.evrinex.greenbox.server.ShutdownHandler;
import com.evrinex.util.Debug;
import com.evrinex.util.Globals;
import com.evrinex.util.Log;
import com.evrinex.util.Properties;
import com.evrinex.util.Text;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The main class for the GreenBox functionality. This class is used to
 * start the server.
 */
public class GreenBox {	
	/**
	 * Compared with java.specification.version parsed as a double: "1.4" gives 1.4 and stops
	 * startup, while "1.6" gives 1.6 and passes.
	 */
	private static final double required_java = 1.5;
	private static final String TIMED_OUT =                    "greenbox.timed_out";                     
	private static final String BAD_VERSION =                  "greenbox.version.bad";
	private static final String UNKNOWN_VERSION =              "greenbox.version.unknown";
	private static final String GREENBOX_HOME =                "greenbox.home";
	private static ServerSocket serverSocket = null;
    private static final String OPEN_SERVER_SOCKET_FAILED =    "greenbox.open_server_socket_failed";
    private static final String SET_TIMEOUT_FAILED =           "greenbox.set_timeout_failed";
    private static final String UNKNOWN_HOST =                 "greenbox.unknown_host";
	
	/**
	 * Main method. Starts the server. Starts the watchPort. Reads cmdLine parameters.
	 * 
	 * @param args String array.
	 */
	public static void main (String[] args) {
		long start = System.currentTimeMillis();
		Globals.setMainClass(GreenBox.class);

		// Java version check
        try {
            double java = Double.parseDouble(System.getProperty("java.specification.version"));
            if ( java < required_java ) {
                String err = Text.get(BAD_VERSION, null, new Object[] { required_java });
                System.err.println(err);
                Log.log.severe(err);
                Debug.debug.severe(err);
                return;
            }
        } catch (NumberFormatException e) {
            // A specification version that is not a plain number also stops startup.
            System.err.println(Text.get(UNKNOWN_VERSION));
            Log.log.severe(UNKNOWN_VERSION);
            Debug.debug.severe(UNKNOWN_VERSION);
            return;
        }

        // Read the command line options
        int port = 0;
		boolean randomPort = false;
		boolean isService = false;
		// Options: -r for a random port, -h <dir> or -h<dir> for the home, -s to run as a service,
		// and -p <n> or -p<n> for the port. Unknown arguments are ignored. A trailing bare "-h"
		// sets an empty home, which skips both the user.dir default and canonicalisation.
		for ( int i=0; i < args.length; i++ ) {
            if ( "-r".equals(args[i]) ) {
                randomPort = true;
            } else if ( "-h".equals(args[i]) && args.length>i+1 ) {
				i++;
				System.setProperty(GREENBOX_HOME, args[i]);
			} else if ( args[i].startsWith("-h") ) {
				System.setProperty(GREENBOX_HOME, args[i].substring(2));
            } else if ( args[i].equals("-s") ) {
				isService = true;
			} else if ( args[i].equals("-p") && args.length>i+1 ) {
                try {
                    port = Integer.parseInt(args[i+1]);
                    // i advances only after a successful parse, so a bad value is read again as
                    // the next option.
                    i++;
                } catch (NumberFormatException nfe) {
                    Debug.debug.info("Bad argument (\"" + args[i+1] + "\") to '-p'.");
                }
            } else if ( args[i].startsWith("-p") && args[i].length() > 2 ) {
                try {
                    port = Integer.parseInt(args[i].substring(2));
                } catch (NumberFormatException nfe) {
                    Debug.debug.info("Bad argument (\"" + args[i].substring(2) + "\") to '-p'.");
                }
            }
		}
		// Record whether we're running as a service.
		Globals.setIsService(isService);
		// For the base directory of the server data files.
        String home = System.getProperty(GREENBOX_HOME);
		// The default home is the parent of the working directory; starting in /opt/gb/bin gives
		// /opt/gb.
		if ( home == null ) {
			File dir = new File(System.getProperty("user.dir"));
            System.setProperty(GREENBOX_HOME, dir.getParent());
		}
		// Create a canonical form of the path.
        home = System.getProperty(GREENBOX_HOME);
        if ( home != null && home.length() > 0 ) {
			File path = new File(home);
			try {
                System.setProperty(GREENBOX_HOME, path.getCanonicalPath());
			} catch (IOException ioe) {
				Debug.debug.warning("Failed to canonicalize \"" + home + "\".");
				Debug.debug.info(ioe.toString());
			}
		}
        if (isService) { 
            BlueBox.initialize();
        }
        // Get the defined port number, unless it was given on the cmdLine
        // or a random port was requested.
		if ( !randomPort && port==0 ) {
            String portStr = Properties.get("greenbox.port");
            try {
                // A missing or non-numeric property leaves port at 0, which is a free port.
                port = Integer.parseInt(portStr);
            } catch (NumberFormatException e) {
                    Debug.debug.warning("GreenBox.java NumberFormatException occurred for \"port\".");
            }
		}

		// Get the defined accept timeout in milliseconds.
		String timeoutStr = Properties.get("greenbox.timeout");
		// The "host" property is only honoured in debug mode; otherwise host
		// stays null, which equals the local host.
		String host = null;
		if ( Debug.debugging() ) {
            host = Properties.get("greenbox.host", null);
        }
		// Open up the server socket.
		int timeout=0;
        try {
            // An unparseable timeout stays 0, and openSocket then leaves accept() blocking with no
            // time limit.
            timeout = Integer.parseInt(timeoutStr);
        } catch (NumberFormatException e) {
            Debug.debug.warning("GreenBox.java NumberFormatException occurred for \"timeout\".");
        }

        serverSocket = openSocket(host, port, timeout);
        // The shutdown listener always binds to localhost on a free port and uses the same accept
        // timeout.
        final ServerSocket shutdownSocket = openSocket("localhost", 0, timeout);

        // Check that the serverSocket properly opened. If not, serverSocket is null.
		if ( serverSocket == null ) {
			// The server isn't listening. Something went wrong opening it up. Quit.
			Debug.debug.severe("Failed to open a server socket. Quitting now!");
			System.exit(1);
		}

		// Without a shutdown socket, the server runs with no shutdown monitor.
		if ( shutdownSocket != null ) {
			Thread shutdown = new Thread (
					new Runnable() {
						public void run() {
							// Blocks during entire lifetime of server.
							Class shutdownHandler = ShutdownHandler.class;
							try {
								Server.watchPort(shutdownSocket, shutdownHandler);
							} catch (Exception e) {
								Debug.debug.warning("Shutdown watch threw an exception.");
							}
						}
					},
					"ShutdownMonitor"
					);
			// Daemon thread, so this blocking watcher does not keep the JVM alive once the main
			// server returns.
			shutdown.setDaemon(true);
			shutdown.start();
		}

		// Clear before write, so the cache holds only this instance's current port. The daemon
		// timer repeats this every 60 s, starting 60 s after launch.
		if ( isService ) {
			// Make sure the port cache only contains one entry for this instance, and that it is the current one.
			PortCache.clearData(null);
			PortCache.writeData(null, serverSocket.getLocalPort());
			// Refresh the port cache every minute.
			Timer timer = new Timer(true);
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// shutdown() nulls the socket under the class lock; a stopped server is not
					// written again.
					synchronized (GreenBox.class) {
						if ( serverSocket != null ) {
							PortCache.clearData(null);
							PortCache.writeData(null, serverSocket.getLocalPort());
						}
					}
				}

			}, 60000, 60000);
		}

		// Publishes the ports actually bound, which matters when port 0 picked a free one.
		System.setProperty("greenbox.port", Integer.toString(serverSocket.getLocalPort()));
		if ( shutdownSocket != null )
			System.setProperty("greenbox.port.shutdown", Integer.toString(shutdownSocket.getLocalPort()));

		Log.log.info("Server starting  on port "+Integer.toString(serverSocket.getLocalPort()));
		Debug.debug.info("Server starting on port "+Integer.toString(serverSocket.getLocalPort()));

		// Start the Server
		Class clazz = GreenBoxXMLHandler.class;
		Debug.debug.info("GreenBox.java startup (ms): " + (System.currentTimeMillis() - start) );
		try {
			// Blocks until the server stops. A SocketTimeoutException means no connection arrived
			// within the accept timeout.
			Server.watchPort(serverSocket, clazz);
		} catch (SocketTimeoutException e) {
			Log.log.info(Text.get(TIMED_OUT)); // The server socket timed out.
		}
        try {
            // Waits five seconds before exit(0) ends the JVM, daemon threads included.
            Thread.sleep(5000);
        } catch (Exception e1) {
            // ignore
        }

        System.exit(0);

	}

	/**
	 * Shuts down the GreenBox server, but does not exit from the JVM.
	 */
	public static void shutdown() {
		// Locking on the class and nulling the field makes a second call a no-op.
		synchronized (GreenBox.class) {
			if ( serverSocket != null ) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					Debug.debug.severe("Received IOException shutting down the server socket.");
					Debug.debug.info(e.toString());
				}
				serverSocket = null;
				System.runFinalization();
			}
		}
	}
	
	/**
	 * Opens the port on the host.
	 * 
	 * @param host The host name or IP address.
	 * @param port The port number.
	 * @param timeout The number of milliseconds that the accept() will block until
	 * timing out.  Ignored if 0 is passed.
     * @return Returns the ServerSocket object, or null if the open failed.
	 */
	private static ServerSocket openSocket(String host, int port, int timeout) {
		// This local shadows the static field, so opening a socket here never replaces the server
		// socket.
		ServerSocket serverSocket;
		try {
			if (host == null) { // Use the default host.
				serverSocket = new ServerSocket(port);
			} else {
				// A backlog of 0 makes ServerSocket use its default backlog.
				serverSocket = new ServerSocket (port, 0, InetAddress.getByName(host));
			}
		} catch (UnknownHostException u) {
			Log.log.severe(Text.get(UNKNOWN_HOST));
			return null;
		} catch (IOException i) {
			Log.log.severe(Text.get(OPEN_SERVER_SOCKET_FAILED));
			Debug.debug.severe("Failed to open server socket on "+(host==null ? port : host+":"+port));
			Debug.debug.info(i.toString());
			return null;
		} catch ( IllegalArgumentException e ) {
			// thrown if the port is out of range (i.e. negative or > 65535)
			Log.log.severe(Text.get(OPEN_SERVER_SOCKET_FAILED) + " " + port);
			Debug.debug.severe("Failed to open server socket on "+(host==null ? port : host+":"+port));
			Debug.debug.info(e.toString());
			return null;
		}

		// Only a positive timeout is applied. If setting it fails, the socket is still returned,
		// with no timeout.
		if ( timeout > 0 ) {
			try {
				serverSocket.setSoTimeout(timeout); // specifies the timeout of the accept() method.
			} catch (SocketException e) {
				Log.log.warning(Text.get(SET_TIMEOUT_FAILED));
			} 
		}

		return serverSocket;
		
	}

	/**
	 * Instantiates this class.
	 */
	private GreenBox () {

	}
}
