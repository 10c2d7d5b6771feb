/*
 * Removes a job from the translation job table, mapping the boolean from
 * TranslationJobFactory.removeJob to SUCCESS or COMMAND_FAILED.
 */
package com.evrinex.greenbox.commands;

import com.evrinex.greenbox.translators.TranslationJobFactory;
import com.evrinex.util.Debug;
import com.evrinex.workflows.Response;

/**
 * Command to remove a job.
 */
public class RemoveJobCommand
	implements Command
{
private static final String commandName = "RemoveJob";

private boolean wantHelp = false;
/**
 * 0 means the argument was absent, was "help", or was not a valid long; run then answers
 * ABSENT_ARGUMENT.
 */
private long jobID = 0;

/* ====================================================================================
 * Command API
 */
public Response run()
{
	Response r = new Response();

	if (wantHelp)
		r.setText(
        "RemoveJob [jobID]: Removes a job from the job table.\n" +
        "\tSuccess is returned if the job was removed, CommandFailed\n"+
        "\tif the job is running or idle. Such a job should be killed\n" +
        "\tbefore it can be removed.\n");
	else if (jobID != 0)
	{
		// A false result becomes COMMAND_FAILED; the help text ties that to jobs still running or
		// idle.
		boolean status = TranslationJobFactory.removeJob(jobID);

		if (status)
			r.setStatus(Status.SUCCESS);
		else
			r.setStatus(Status.COMMAND_FAILED);
	}
	else
		r.setStatus(Status.ABSENT_ARGUMENT);

	return r;
}


/* ====================================================================================
 * Constructors
 */
protected RemoveJobCommand(String[] args)
{
	if (args == null || args.length <= 0 || args[0] == null)
		;
	else if (args[0].equals("help"))
        wantHelp = Debug.debugging();
	else if (args == null || args.length <= 0 || args[0] == null)
		;
	else
	{
		// A parse failure only logs a warning, so jobID stays 0 and no job is touched.
		try { jobID = Long.parseLong(args[0]); }
        catch (NumberFormatException e)
        {
			Debug.debug.warning("RemoveJobCommand.java NumberFormatException for \"jobID\".");
        }
	}
}

/**
 * Get the command name.
 * @return the name.
 */
public static String getCommandName() { return commandName; }


/* ====================================================================================
 * Local
 */
private RemoveJobCommand() {} // use command factory
} // class
