/*
 * Returns a stored workflow file parsed as XML. The constructor takes exactly one non-null
 * argument as either "help" or the workflow name. run resolves the name under the workflows
 * directory and checks that it stays inside that directory and exists. It then parses the file
 * with SAX, without validation or external entities, and puts the root element in the Response.
 * Any failure while opening or parsing is reported as IOEXCEPTION.
 */
package com.evrinex.greenbox.commands;

import com.evrinex.bluebox.workflows.Workflows;
import com.evrinex.util.Debug;
import com.evrinex.util.Text;
import com.evrinex.workflows.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * Get a workflow as XML.
 */
class GetWorkflow
	implements Command
{
private static final String commandName = "GetWorkflow";
private final boolean wantHelp;
private final String workflowName;


/* ====================================================================================
 * Constructors
 */
/**
 * Get a workflow.
 * @param args command arguments.
 */
public GetWorkflow(String[] args)
{
	boolean oneArg = args != null && args.length == 1 && args[0] != null;
	wantHelp = (oneArg && args[0].equals("help"))
             ? Debug.debugging() : false;
	// With zero or several arguments, or "help" outside debugging, the name stays null and run
	// answers ABSENT_ARGUMENT.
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
			"GetWorkflow workflowName\n" +
			"\tReturns the workflow as XML.\n" +
			"\tReturns Success if the workflow was retrieved.\n" +
			"\tInvalidArgument is returned if the workflow does not exist.\n" +
			"\tIOException is returned if the workflow location could not\n" +
			"\tbe determined.\n" +
			"\tCommandFailed is returned if the workflow could not be retrieved.\n");
	else
	{
		File location = Workflows.getWorkflowsLocation();

		if (location == null)
		{
			r.setStatus(Status.IOEXCEPTION);
			r.setText(Text.get("no_workflow_location"));
        }
		else if (workflowName == null)
			r.setStatus(Status.ABSENT_ARGUMENT);
		else
		{
			File workflowFile = new File(location, workflowName);
			// A name such as "../x" resolves outside location and is refused before existence is
			// checked. Both kinds of refusal give IOEXCEPTION with the bad_workflow_file text.
			if (isInside(location, workflowFile) && workflowFile.exists())
                try
                {
                    FileInputStream is = new FileInputStream(workflowFile);
                    try
                    {
                        // The false argument turns off DTD validation.
                        SAXBuilder saxBuilder = new SAXBuilder(false);
                        // external entities are not resolved
                        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        Document doc = saxBuilder.build(is);

                        r.setXML(doc.getRootElement());
                        r.setStatus(Status.SUCCESS);
                    }
                    finally
                    {
                        // Closing in finally releases the stream whether or not parsing throws; a
                        // failing close is caught below like a parse failure.
                        is.close();
                    }

                } catch (Exception jde)
                {
                    r.setStatus(Status.IOEXCEPTION);
                    r.setText(Text.get("bad_workflow_file"));
                }
            else
            {
                r.setStatus(Status.IOEXCEPTION);
                r.setText(Text.get("bad_workflow_file"));
            }
        }
    }

	return r;
}


/* ====================================================================================
 * Static
 */
public static String getCommandName() { return commandName; }

/**
 * Compares canonical paths, so ".." and symbolic links are resolved first. The separator appended
 * to the base stops a sibling such as /data/wf2/x from matching base /data/wf. The base itself
 * also fails, since its canonical path lacks the trailing separator. Any IOException counts as
 * outside.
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
} // class GetWorkflow
