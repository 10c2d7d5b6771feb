/*
 * Manages the Windows service by running the wrapper executable that Server.findWrapper locates,
 * with a flag (-q query, -i install, -r remove, -t start) and the path of a config file.
 * createConfFile builds that file as wrapper.conf under the BlueBox location by filling
 * placeholders in the bin/conf/wrapper.conf template, including the account and password. Each
 * operation captures the wrapper's stdout and passes it to State.getStateFromWindows. After a
 * password-bearing file has been used, it is either deleted or rewritten with an empty password.
 * Every method that creates the config file shares that one path, so createConfFile locks on the
 * class.
 */
package com.evrinex.util.server;

import com.evrinex.util.Debug;
import com.evrinex.util.FileSupport;
import com.evrinex.util.Globals;
import com.evrinex.util.Version;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

class WindowsServer implements ServerImpl
{
    private static final String QUERY = "-q";

	@Override
	public boolean serverRunning(String domain, String userName, char[] password)
	{
        // The existing wrapper.conf is tried first, and only if that does not report running is
        // the file regenerated from the template and queried again.
        boolean running = serverRunning(domain, userName, password, false);
        if (!running)
            running = serverRunning(domain, userName, password, true);

        return running;
    }

    private boolean serverRunning(String domain, String userName, char[] password, boolean useConf)
	{
        // With useConf false, an existing readable wrapper.conf is reused unchanged; otherwise it
        // is rebuilt with the supplied password.
        File config = createConfFile(domain, userName, password, useConf);
        if (config == null)
            return false;

        if (!config.exists() || !config.canRead())
            return false;

        String query = runWrapper(QUERY, config, true);

        // As after a start, the config left on disk is rewritten without the password.
        createConfFile(domain, userName, null, true);

        State result = State.getStateFromWindows(null, query);

        // Only RUNNING counts, so a service that is installed but stopped returns false.
        return result == State.RUNNING;
    }

    @Override
    public State startServer(String domain, String userName, char[] password)
    {
        // Create a conf-based file
        File config = createConfFile(domain, userName, password, true);
        if (config == null)
            return State.UNKNOWN;

        // An unreadable file may still hold the password, so it is deleted before giving up.
        if (!config.exists() || !config.canRead()) {
            config.delete();
            return State.UNKNOWN;
        }

        String query = runWrapper(QUERY, config, true);
        State state = State.getStateFromWindows(null, query);

        // Already running: nothing is installed or started, and the file is rewritten without the
        // password.
        if (state == State.RUNNING) {
            // Recreate a null-password file
            config = createConfFile(domain, userName, null, true);
            return state;
        }

        // An installed but stopped service is removed first and then installed again from the
        // current config.
        if (state == State.INSTALLED)
            uninstallServer(config);

        state = installServer(config);
        // Any install outcome other than INSTALLED, such as DENIED, is returned after the
        // password-bearing file is deleted.
        if (state != State.INSTALLED) {
            config.delete();
            return state;
        }

        // Start the server using the conf file.
        String command = runWrapper("-t", config, true);

        // We are not going to make more use of this file. Just delete it for
        // security purposes.
        config.delete();

        // Recreate a null-password file
        config = createConfFile(domain, userName, null, true);

        // The final state combines the "-t" output with a fresh query; for example, "did not start
        // due to logon failure" in the command output gives LOGON_FAILURE whatever the query says.
        query = runWrapper(QUERY, config, true);

        return State.getStateFromWindows(command, query);
    }

    @Override
    public State stopServer(String domain, String userName, char[] password)
    {
        // Try the existing config file first.
        State state = stopServer(domain, userName, password, false);

        // Retry with a freshly generated config file.
        if (state != State.NOT_INSTALLED)
            state = stopServer(domain, userName, password, true);

        // The result is NOT_INSTALLED if the first attempt found the service absent or removed it;
        // otherwise it is whatever the regenerated-config attempt returns.
        return state;
    }

    @Override
    public State restartServer(String domain, String userName, char[] password)
    {
        // The stop result is ignored, and startServer decides afterwards whether to reinstall.
        stopServer(domain, userName, password);
        return startServer(domain, userName, password);
    }

    private State stopServer(String domain, String userName, char[] password, boolean useConf)
    {
        File config = createConfFile(domain, userName, password, useConf);
        if (config == null) {
            Debug.debug.severe("Server.stopServer(): Failed to create config file.");
            return State.UNKNOWN;
        }

        if (!config.exists() || !config.canRead()) {
            Debug.debug.severe("Server.stopServer(): Unable to read config file.");
            config.delete();
            return State.UNKNOWN;
        }

        // With no service to remove, the file is deleted and NOT_INSTALLED is returned.
        if (!serverInstalled(config)) {
            config.delete();
            return State.NOT_INSTALLED;
        }

        // Stopping is done by removing the service with "-r"; the state comes from that output
        // plus a follow-up query.
        State state = uninstallServer(config);

        // Leave the config file around if the uninstall failed.
        //
        if (state == State.NOT_INSTALLED)
            config.delete();

        return state;
    }

    @Override
    public void stopServerImmediately(String domain, String userName, char[] password)
    {
        // Reuses an existing wrapper.conf when one is present. The removal is fired without
        // waiting, and the outcome is never checked.
        File config = createConfFile(domain, userName, password, false);
        if (config == null) {
            Debug.debug.severe("Server.stopServerImmediately(): Failed to create config file.");
            return;
        }

        runWrapper("-r", config, false);
    }

    private boolean serverInstalled(File config)
    {
        String query = runWrapper(QUERY, config, true);
        State state = State.getStateFromWindows(null, query);

        // Both INSTALLED and RUNNING count as installed.
        return State.INSTALLED == state || State.RUNNING == state;
    }

    // Install BlueBox as a service.
    //
    private State installServer(File config)
    {
        // Both the install output and a follow-up query feed the state; for example, a query
        // showing "Service is installed" without "Running: Yes" gives INSTALLED.
        String command = runWrapper("-i", config, true);
        String query = runWrapper(QUERY, config, true);
        return State.getStateFromWindows(command, query);
    }

    // Uninstall the service.
    //
    private State uninstallServer(File config)
    {
        String command = runWrapper("-r", config, true);
        String query = runWrapper(QUERY, config, true);
        return State.getStateFromWindows(command, query);
    }

    /**
     * Run the wrapper program and capture its output.
     */
    private String runWrapper(String name, File confFile, boolean wait)
    {
        // When no wrapper is found, callers receive null; getStateFromWindows(null, null) then
        // yields UNKNOWN.
        File wrapper = Server.findWrapper();
        if (wrapper == null)
            return null;

        // The arguments are the wrapper path, the flag and the config path; a null config falls
        // back to the relative path conf\wrapper.conf.
        String[] command =
            new String[] {wrapper.getPath(), name, confFile == null ? "conf\\wrapper.conf" : confFile.getPath()};

        if (wait) {
            com.evrinex.util.Process process = new com.evrinex.util.Process(command, null);
            process.run();
            return process.getStdout();
        }

        // Without waiting, output cannot be captured, so this branch always returns null.
        Runtime runtime = Runtime.getRuntime();
        try {
            runtime.exec(command);
        }
        catch(IOException ioe) {
            Debug.debug.severe("WindowsServer.runWrapper failed to start process.");
        }
        return null;
    }

    /**
     * Returns the config file to pass to the wrapper, or null if greenbox.home, bin or the
     * template is missing or writing fails.
     */
    private File createConfFile(String domain, String userName, char[] password, boolean useConfFile)
    {
        synchronized (WindowsServer.class) {
            File dir = FileSupport.getBlueBoxLocation();

            // First try to open a wrapper.conf file with password contents.
            File dest = new File(dir, "wrapper.conf");
            // With useConfFile false, an existing readable file is returned as is; otherwise it is
            // deleted and regenerated.
            if (dest.exists() && dest.canRead()) {
                if (!useConfFile)
                    return dest;
                dest.delete();
            }

            // Open the home location conf template, if it exists.
            String home = System.getProperty("greenbox.home");
            if (home == null || home.length() == 0) {
                Debug.debug.severe("WindowsServer.createConfFile(): Can't find greenbox.home.");
                return null;
            }

            File srcDir = new File(home, "bin");
            if (!srcDir.isDirectory()) {
                Debug.debug.severe("WindowsServer.createConfFile(): Can't find the bin directory.");
                return null;
            }

            File src = new File(srcDir, "conf/wrapper.conf");
            // A missing template returns null without logging.
            if (!src.exists() || !src.canRead() || src.isDirectory())
                return null;

            try (BufferedReader in = new BufferedReader(new FileReader(src));
                 BufferedWriter out = new BufferedWriter(new FileWriter(dest))) {

                // A null domain gives a local account, e.g. user "svc" becomes ".\svc"; with
                // domain "CORP" it becomes "CORP\svc".
                String account = domain == null ? ".\\" + userName : domain + "\\" + userName;
                String servername = Server.getServerName();
                String arubaLocation = System.getenv("ARUBA_LOCATION");
                String path = Globals.getArubaLibLocation().getPath();
                String version = Version.getVersion();
                String line;
                
                while ((line = in.readLine()) != null) {
                    line = line.replace("@VERSION@", version);
                    line = line.replace("@SERVERNAME@", servername);
                    line = line.replace("@ACCOUNT@", account);
                    line = line.replace("@USER@", userName == null ? "" : userName);
                    // A null password writes an empty value, which is how the password-free
                    // rewrites are produced.
                    line = line.replace("@PASSWORD@", password == null ? "" : new String(password));
                    line = line.replace("@HOME@", home);
                    line = line.replace("@PATH@", path);
                    line = line.replace("@ARUBA_LOCATION@", arubaLocation == null ? "" : arubaLocation);
                    out.write(line);
                    out.newLine();
                }

                out.close();
                in.close();
            }
            catch(IOException ioe)
            {
                Debug.debug.severe("WindowsServer.createConfFile(): Received an IOException.");
                Debug.debug.info(ioe.getMessage());
                // A partially written file is removed so callers never get a truncated config.
                dest.delete();
                return null;
            }
            return dest;
        }
    }
}
