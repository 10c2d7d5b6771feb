package com.evrinex.util.server;

import com.evrinex.greenbox.misc.PortCache;
import com.evrinex.util.Debug;
import com.evrinex.util.Globals;
import com.evrinex.util.Version;

import java.io.File;

/**
 * The Server class provides access to portable install, uninstall, start and
 * stop service functionality.
 *
 * Use serverRunning() to determine if the BlueBox server is running or not.
 *
 * Use startServer() to start the server or install if not installed.
 * 
 * Use stopServer() to stop the server, and uninstall it so that it will no
 * longer autostart.
 *
 * Use stopServerImmediately() to stop the server only. This should only be used
 * in emergency situations, where you know you are going to stop the application
 * quickly afterwards.
*/

public class Server
{
    /**
     * Chosen once at class load from the platform check; every static operation below delegates to
     * this single instance.
     */
    private static final ServerImpl impl =
        Globals.isWindows() ? new WindowsServer() : new UnixServer();

    private static final String serverName =
        Version.getProductName() + ' ' + Version.getVersion();

    public static String getServerName()
    {
        return serverName;
    }

    /**
     * Gets the first port we are allowed to bind to. Note that this may change between
     * the time this method is called and the time the server binds to it.
     */
    public static int getPort(boolean service)
    {
        // Used when the port cache returns null or an empty array; otherwise the first cached port
        // wins. The service flag has no effect on the result.
        int portNum = 1187; // fallback when the port cache is empty

		int[] ports = PortCache.getData(null);
		if (ports != null && ports.length > 0)
			portNum = ports[0];

        return portNum;
    }

    /**
     * Install and start the BlueBox service.
     *
     * @param domain The domain to run under, or null to run under the local
     * machine's account.
     *
     * @param userName The name of the user to run the service under.
     *
     * @param password The password of the account to run in under
     *
     * @return State.RUNNING on success.
     */
    public static State startServer(String domain, String userName, char[] password)
    {
        return impl.startServer(domain, userName, password);
    }

    /**
     * Stop, and uninstall the BlueBox service.
     *
     * @param  domain The domain to run under, or null to run under the local
     * machine's account.
     *
     * @param userName The name of the user to run the service under.
     *
     * @param password The password of the account to run in under
     *
     * @return State.NOT_INSTALLED on success.
     */

    public static State stopServer(String domain, String userName, char[] password)
    {
        return impl.stopServer(domain, userName, password);
    }

    /**
     * Stop the BlueBox service.
     *
     * @param domain The domain to run under, or null to run under the local
     * machine's account.
     *
     * @param userName The name of the user to run the service under.
     *
     * @param password The password of the account to run in under
     */

    public static void stopServerImmediately(String domain, String userName, char[] password)
    {
        impl.stopServerImmediately(domain, userName, password);
    }

    /**
     * Tell if the BlueBox service is installed and running.
     *
     * @param domain The domain to run under, or null to run under the local
     * machine's account.
     *
     * @param userName The name of the user to run the service under.
     *
     * @param password The password of the account to run in under
     *
     * @return true if the service is installed and running, false
     * otherwise.
     */

    public static boolean serverRunning(String domain, String userName, char[] password)
    {
        return impl.serverRunning(domain, userName, password);
    }

    /**
     * Stop and start the BlueBox service.
     *
     * @param domain The domain to run under, or null to run under the local
     * machine's account.
     *
     * @param userName The name of the user to run the service under.
     *
     * @param password The password of the account to run in under
     *
     * @return State.RUNNING on success.
     */
    public static State restartServer(String domain, String userName, char[] password)
    {
        return impl.restartServer(domain, userName, password);
    }

	/**
	 * Tries to find the location of the wrapper binary or wrapper.exe.
	 * 
	 * @return a file that can be executed to run the wrapper with or
	 *  null if the wrapper could not be found.
	 */
	static File findWrapper() {
		// Holds the Server class lock for the whole lookup, so concurrent callers run these file
		// checks one at a time.
		synchronized (Server.class) {
		    String home = System.getProperty("greenbox.home");
		    // An empty greenbox.home is treated the same as an unset one.
		    if (home == null || home.length() == 0)
		    {
				Debug.debug.severe("Server.findWrapper(): Can't find greenbox.home.");
		        return null;
		    }
		
		    File binDir = new File(home, "bin");
		    if (!binDir.isDirectory())
		    {
		        Debug.debug.severe("Server.findWrapper(): Can't find the bin directory.");
		        return null;
		    }

            // look for wrapper
            File file = new File(binDir, "wrapper");
            // The extensionless name is checked first, so if both files exist "wrapper" is
            // returned. Only readability is checked, not whether the file is executable.
            if (file.exists() && file.canRead() && !file.isDirectory()) {
                return file;
            }

            // look for wrapper.exe
            file = new File(binDir, "wrapper.exe");
            if (file.exists() && file.canRead() && !file.isDirectory()) {
                return file;
            }

			return null;
		}
	}
	
    /**
     * Not instantiable; all access is through the static methods.
     */
    private Server()
    {	
    }
}
