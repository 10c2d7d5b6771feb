/*
 * Kills a translation job by ID and then reports its state through GetStatusCommand.getStatus,
 * which may replace the SUCCESS status with NO_SUCH_JOB.
 */
package com.evrinex.greenbox.commands;

import com.evrinex.greenbox.translators.TranslationJobFactory;
import com.evrinex.util.Debug;
import com.evrinex.workflows.Response;

/**
 * Command to kill a job.
 */
public class KillJobCommand
	implements Command
{
private static final String commandName = "KillJob";

private boolean wantHelp = false;
/**
 * 0 means the argument was absent, was "help", or was unparsable; run then answers ABSENT_ARGUMENT
 * without touching any job.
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
        "KillJob [jobID]: Kills a job. Returns the job status.\n" +
        "\tThe command blocks until the process is dead.");
	else if (jobID == 0)
		r.setStatus(Status.ABSENT_ARGUMENT);
	else
	{
		// The status is read only after killJob returns, so the reply reflects the job as it
		// stands after the kill.
		TranslationJobFactory.killJob(jobID);
        r.setStatus(Status.SUCCESS);
        GetStatusCommand.getStatus(jobID, r);
    }

	return r;
}


/* ====================================================================================
 * Constructors
 */
protected KillJobCommand(String[] args)
{
	if (args == null || args.length <= 0 || args[0] == null)
		;
	else if (args[0].equals("help"))
        wantHelp = Debug.debugging();
	else if (args == null || args.length <= 0 || args[0] == null)
		;
	else
	{
        // A parse failure only logs a warning, leaving jobID at 0.
        try { jobID = Long.parseLong(args[0]); }
        catch (NumberFormatException e)
        {
			Debug.debug.warning("KillJobCommand.java NumberFormatException occurred for \"jobID\".");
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
private KillJobCommand() {} // use command factory
} // class
