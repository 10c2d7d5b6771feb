/*
 * Deletes a stored workflow by name. The constructor takes exactly one non-null argument as either
 * "help" or the name. run checks that the name resolves inside the workflows directory and exists
 * before asking Workflows to remove it. Success is judged afterwards by whether the file is gone.
 */
package com.evrinex.greenbox.commands;

import com.evrinex.bluebox.workflows.Workflows;
import com.evrinex.util.Debug;
import com.evrinex.util.Text;
import com.evrinex.workflows.Response;

import java.io.File;
import java.io.IOException;

/**
 * Remove a workflow.
 */
class RemoveWorkflow
	implements Command
{
private static final String commandName = "RemoveWorkflow";
private final boolean wantHelp;
private final String workflowName;


/* ====================================================================================
 * Constructors
 */
/**
 * Remove a workflow.
 * @param args command arguments.
 */
public RemoveWorkflow(String[] args)
{
	boolean oneArg = args != null && args.length == 1 && args[0] != null;
	wantHelp = (oneArg && args[0].equals("help"))
             ? Debug.debugging() : false;
    // Zero or several arguments, or "help" while not debugging, leave this null, and run answers
    // ABSENT_ARGUMENT.
    workflowName = (oneArg && !args[0].equals("help"))
                 ? args[0] : null;
}


/* ====================================================================================
 * Command
 */
@Override
public Response run()
{
	Response r = new Response();

	if (wantHelp)
		r.setText(
			"RemoveWorkflow\n" +
			"\tReturns Success if the workflow was deleted.\n" +
			"\tInvalidArgument is returned if the workflow does not exist.\n" +
			"\tIOException is returned if the workflow location could not\n" +
			"\tbe determined.\n" +
			"\tCommandFailed is returned if the workflow could not be removed.\n");
	else
	{
		// Names such as "../other", which resolve outside location, and names with no file both
		// get INVALID_ARGUMENT before anything is removed.
		File location = Workflows.getWorkflowsLocation();

		if (location == null)
		{
			r.setStatus(Status.IOEXCEPTION);
			r.setText(Text.get("no_workflow_location"));
        }
		else if (workflowName == null)
			r.setStatus(Status.ABSENT_ARGUMENT);
		else if (!isInside(location, new File(location, workflowName))
				|| !new File(location, workflowName).exists())
			r.setStatus(Status.INVALID_ARGUMENT);
		else
		{
			// A workflow file still there after the removal could not be deleted.
			Workflows.removeWorkflow(workflowName);
			r.setStatus(new File(location, workflowName).exists()
					? Status.COMMAND_FAILED : Status.SUCCESS);
		}
	}

	return r;
}


/* ====================================================================================
 * Static
 */
public static String getCommandName() { return commandName; }

/**
 * Canonical-path prefix test with a trailing separator. "..", links and a sibling directory
 * sharing the base's prefix therefore all fail, and any IOException also counts as outside.
 */
private static boolean isInside(File base, File file)
{
	try
	{
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	catch (IOException e)
	{
		return false;
	}
}
} // class RemoveWorkflow
