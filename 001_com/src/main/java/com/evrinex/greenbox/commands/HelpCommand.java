/*
 * Gives help text for itself, or for another named command, by building that command through
 * CommandFactory with the single argument "help" and returning its response.
 */
package com.evrinex.greenbox.commands;

import com.evrinex.util.Debug;
import com.evrinex.workflows.Response;

public class HelpCommand
	implements Command
{
private static final String commandName = "help";

private boolean wantHelp = false;
private String command = null;

/* ====================================================================================
 * Command API
 */
@Override
public Response run()
{
	// Stays null, and is returned as null, when there are no arguments and debugging is off.
	Response r = null;

	if (wantHelp)
	{
		r = new Response();
		r.setText(
			"help [commandName]: returns help on the given command.\n" +
			"\tIf no command name is given help on all commands is given.");
	}
	else if (command != null)
	{
		// The target gives help only while debugging. Otherwise its constructor ignores "help" and
		// it runs its normal path; GetStatus, for example, then answers ABSENT_ARGUMENT.
		String[] args = new String[1]; args[0] = "help";
		Command c = CommandFactory.getCommandObject(command, args);
		if (c == null)
		{
			r = new Response();
			r.setStatus(Status.NO_SUCH_COMMAND);
		}
		else
			r = c.run();
	}

	return r;
}


/* ====================================================================================
 * Constructors
 */
protected HelpCommand(String[] args)
{
	// No argument, or a null first argument, means help on this command.
	if (args == null || args.length == 0 || args[0] == null)
        wantHelp = Debug.debugging();
	else
        command = args[0];
}

public static String getCommandName() { return commandName; }


/* ====================================================================================
 * Local
 */
private HelpCommand() {} // use command factory
} // class
