/*
 * Answers a liveness check with version and build text plus the configured service and shutdown
 * ports.
 */
package com.evrinex.greenbox.commands;

import com.evrinex.util.Debug;
import com.evrinex.util.Properties;
import com.evrinex.util.Version;
import com.evrinex.workflows.Response;

/**
 * Command to get server status.
 */
public class PingCommand
	implements Command
{
private static final String commandName = "Ping";
private boolean wantHelp = false;
private static final String response = Version.getCopyright() +
                "\nBuild: " + Properties.get("greenbox.cut");


/* ====================================================================================
 * Command API
 */
@Override
public Response run()
{
	Response r = new Response();

	if (wantHelp)
		r.setText("Ping: returns GreenBox version information.");
	else
	{
		r.setStatus(Status.SUCCESS);
		String port = Properties.get("greenbox.port");
		String sport = Properties.get("greenbox.port.shutdown");
		// With greenbox.port 9000 and greenbox.port.shutdown 9001, the last line reads "Port: 9000
		// (9001)".
		r.setText(response + "\nPort: " + port + " (" + sport + ")");
	}

	return r;
}


/* ====================================================================================
 * Constructors
 */
protected PingCommand(String[] args)
{
	if (args == null || args.length <= 0 || args[0] == null)
		;
	else if (args[0].equals("help"))
        wantHelp = Debug.debugging();
}


/**
 * Get the command name.
 * @return the name.
 */
public static String getCommandName() { return commandName; }


/* ====================================================================================
 * Local
 */
private PingCommand() {} // use command factory

} // class
