/*
 * Installs an uploaded workflow file under a given name. The two-argument constructor pairs the
 * single name argument with the first uploaded file. run checks that the name stays inside the
 * workflows directory, removes any workflow of that name, moves the upload into place and starts
 * it. The returned status shows which step stopped it.
 */
package com.evrinex.greenbox.commands;

import com.evrinex.bluebox.workflows.Workflows;
import com.evrinex.util.Debug;
import com.evrinex.util.FileSupport;
import com.evrinex.util.Text;
import com.evrinex.workflows.Response;

import java.io.File;
import java.io.IOException;

/**
 * Submit a workflow.
 */
class SubmitWorkflow
	implements Command
{
private static final String commandName = "SubmitWorkflow";

private boolean wantHelp = false;
private String workflowName = null;
private File workflowFile = null;


/* ====================================================================================
 * Constructors
 */
public SubmitWorkflow(String[] args)
{
	// This constructor never sets a name, so apart from help, run always answers ABSENT_ARGUMENT.
	if (args != null && args.length == 1 && args[0] != null)
		if (args[0].equals("help"))
			wantHelp = Debug.debugging();
}

/**
 * Submit a workflow.
 * @param args command arguments.
 * @param files an uploaded workflow file. There is expected to be just one.
 */
public SubmitWorkflow(String[] args, File[] files)
{
	// Files beyond the first are ignored, and with an empty file array the name stays null.
	if (args != null && args.length == 1 && args[0] != null)
		if (args[0].equals("help"))
			wantHelp = Debug.debugging();
		else if (files.length > 0)
		{
			workflowName = args[0];
			workflowFile = files[0];
		}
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
			"SubmitWorkflow workflowName \n" +
			"\tAdds a workflow to the set of workflows used by this instance\n" +
			"\tof the server. The only argument to the command is the name\n" +
			"\tof the submitted workflow. The workflow file itself must be\n" +
			"\tstreamed after the command.\n");
	else if (workflowName == null)
		r.setStatus(Status.ABSENT_ARGUMENT);
	else
	{
		File location = Workflows.getWorkflowsLocation();

		if (location == null)
        {
			r.setStatus(Status.IOEXCEPTION);
            r.setText(Text.get("no_workflow_location"));
        }
        else if (!isInside(location, new File(location, workflowName)))
			r.setStatus(Status.INVALID_ARGUMENT);
        else
        {
			// Removal happens before the move, whether or not the move then succeeds.
			Workflows.removeWorkflow(workflowName);

			File dstFile = new File(location, workflowName);

            // A failed move gives COMMAND_FAILED; a moved file that startWorkflow rejects gives
            // INVALID_ARGUMENT.
            if (FileSupport.move(workflowFile, dstFile))

            	if (Workflows.startWorkflow(dstFile))
					r.setStatus(Status.SUCCESS);
				else
					r.setStatus(Status.INVALID_ARGUMENT);

			else
				r.setStatus(Status.COMMAND_FAILED);
		}
	}

	return r;
}


/* ====================================================================================
 * Static
 */
public static String getCommandName() { return commandName; }

/**
 * Canonical-path prefix test with a trailing separator, so "../x" or a sibling directory sharing
 * the base's prefix is refused; an IOException also counts as outside.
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
} // class SubmitWorkflow
