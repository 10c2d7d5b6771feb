/*
 * Reports a job's state from the translation job table. run validates the parsed job ID and then
 * fills the Response through the static getStatus, which KillJobCommand also calls after killing a
 * job. A job ID of 0 stands for an absent or unparsable argument.
 */
package com.evrinex.greenbox.commands;

import com.evrinex.greenbox.translators.TranslationJobFactory;
import com.evrinex.util.Debug;
import com.evrinex.util.Text;
import com.evrinex.workflows.Response;

/**
 * Command to get the status of a job.
 */
public class GetStatusCommand
	implements Command
{
private static final String commandName = "GetStatus";

private boolean wantHelp = false;
/**
 * Stays 0 when the argument is missing, is "help", or fails to parse; run reports that as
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
			"GetStatus [jobID]: gets the status of a job.\n" +
			"\tReturns NO_JOB text if the job doesn't exist.");
	else if (jobID == 0)
		r.setStatus(Status.ABSENT_ARGUMENT);
	else
	{
		// SUCCESS is set first because getStatus only overwrites the status when the job is
		// missing.
		r.setStatus(Status.SUCCESS);
		getStatus(jobID, r);
	}

	return r;
}


/* ====================================================================================
 * Statics
 */
/**
 * Set the job status in a response.
 * @param jobID the job.
 * @param r the response
 */
public static void getStatus(long jobID, Response r)
{
	// A job counts as missing when its status text equals the localized no_job text, so this test
	// relies on the job factory returning exactly that text.
	if (jobID == 0 ||
		TranslationJobFactory.getJobStatus(jobID).equals(Text.get("greenbox.no_job")))
	{
		r.setStatus(Status.NO_SUCH_JOB);
	}
	else
	{
		r.setJobMessage(TranslationJobFactory.getJobStatus(jobID));
		r.setLocalizedJobMessage(TranslationJobFactory.getLocalizedJobStatus(jobID));
		r.setJobStdout(TranslationJobFactory.getJobStdout(jobID));
		r.setJobStderr(TranslationJobFactory.getJobStderr(jobID));
		r.setJobExitValue(TranslationJobFactory.getJobExitValue(jobID));
	}
}


/* ====================================================================================
 * Constructors
 */
protected GetStatusCommand(String[] args)
{
	if (args == null || args.length <= 0 || args[0] == null)
		;
	else if (args[0].equals("help"))
        wantHelp = Debug.debugging();
	else if (args == null || args.length <= 0 || args[0] == null)
		;
	else
	{
        // Any long parses, negatives included; a parse failure only logs a warning and leaves
        // jobID at 0.
        try { jobID = Long.parseLong(args[0]); }
        catch (NumberFormatException e)
        {
			Debug.debug.warning("GetStatusCommand.java NumberFormatException occurred for \"jobID\".");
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
private GetStatusCommand() {} // use command factory
} // class
