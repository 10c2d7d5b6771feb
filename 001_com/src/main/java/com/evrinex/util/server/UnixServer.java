/*
 * Runs the service script named "BlueBox" in the bin directory under the greenbox.home property,
 * passing it "status", "start" or "stop". Start and stop wait for the script to finish, then call
 * status and turn its output into a State. stopServerImmediately launches the stop script without
 * waiting. The domain, user name and password arguments are accepted for the shared interface but
 * never used here.
 */
package com.evrinex.util.server;

import com.evrinex.util.Debug;

import java.io.File;
import java.io.IOException;

class UnixServer implements ServerImpl
{
    static private final String SCRIPTNAME = "BlueBox";

	@Override
	public boolean serverRunning(String domain, String userName, char[] password)
	{
        String result = runScript(SCRIPTNAME, new String[] {"status"}, true);
        // Running is judged only by the script's stdout containing "is running"; null output, as
        // when the script or bin directory is missing, counts as not running.
        return (result != null && result.contains("is running"));
    }

    @Override
    public State startServer(String domain, String userName, char[] password)
    {
        runScript(SCRIPTNAME, new String[] {"start"}, true);

        // The start script's own output is discarded and success is re-checked with a status call,
        // so any result other than running maps to UNKNOWN.
        return serverRunning(domain, userName, password) ? State.RUNNING : State.UNKNOWN;
    }

    @Override
    public State stopServer(String domain, String userName, char[] password)
    {
        runScript(SCRIPTNAME, new String[] {"stop"}, true);

        // NOT_INSTALLED here only means status no longer reports running; nothing is removed.
        return serverRunning(domain, userName, password) ? State.RUNNING : State.NOT_INSTALLED;
    }

    @Override
    public State restartServer(String domain, String userName, char[] password)
    {
        // The stop result is ignored, so start runs even if the stop did not take effect.
        stopServer(domain, userName, password);
        return startServer(domain, userName, password);
    }

    @Override
    public void stopServerImmediately(String domain, String userName, char[] password)
    {
        // wait is false, so the stop process is spawned and no output is captured.
        runScript(SCRIPTNAME, new String[] {"stop"}, false);
    }

	/**
	 * Returns the script's stdout when wait is true, and null when wait is false or when
	 * greenbox.home, bin or the script is missing.
	 */
	private String runScript(String name, String[] args, boolean wait)
	{

        String home = System.getProperty("greenbox.home");
        if (home == null || home.length() == 0) {
    	    Debug.debug.severe(Server.class.getName() + ": Can't find greenbox.home");
    	    return null;
    	}

        File binDir = new File(home, "bin");
	    if (!binDir.isDirectory()) {
    	    Debug.debug.severe(Server.class.getName() + ": Can't find the bin directory.");
    	    return null;
    	}

        File installScript = new File(binDir, name);
        if (!installScript.exists()) {
    	    Debug.debug.severe(Server.class.getName() + ": Can't find \"" + name + "\".");
    	    return null;
    	}

        // The script path goes first and the arguments follow, e.g. {"<home>/bin/BlueBox",
        // "status"}.
        String[] command =
            new String[args == null ? 1 : args.length + 1];
            
        command[0] = installScript.getPath();
        System.arraycopy(args, 0, command, 1, args.length);

        if (wait) {
            com.evrinex.util.Process process = new com.evrinex.util.Process(command, null);
            process.run();
            return process.getStdout();
        }
        else {
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec(command);
            }
            catch(IOException ioe) {
                Debug.debug.severe("UnixServer.runScript failed to start process.");
            }
            return null;
        }
    }
}
