/*
 * Lists the workflows returned by Workflows.listWorkflows, one line per entry: the name followed
 * by enabled or disabled. The only argument recognized is a single "help", honored only while
 * debugging. Any other arguments are ignored and the list is produced.
 */
package com.evrinex.greenbox.commands;

import com.evrinex.bluebox.workflows.Workflows;
import com.evrinex.util.Debug;
import com.evrinex.util.Pair;
import com.evrinex.workflows.Response;

import java.util.List;

/**
 * Command to list workflows.
 */
class ListWorkflows
    implements Command
{
private static final String commandName = "ListWorkflows";
private final boolean wantHelp;


/* ====================================================================================
 * Constructors
 */
/**
 * List workflows.
 * @param args command arguments.
 */
public ListWorkflows(String[] args)
{
    wantHelp = (args != null && args.length == 1 && args[0] != null && args[0].equals("help"))
             ? Debug.debugging() : false;
}


/* ====================================================================================
 * Command
 */
@Override
public Response run()
{
    Response r = new Response();

    if (wantHelp)
    {
        r.setText(
            "ListWorkflows\n" +
            "\tReturns Success and a list of workflows running in this server.\n" +
            "\tIOException is returned if the workflow location could not\n" +
            "\tbe determined.");
        // Unlike the other commands here, the help reply also carries SUCCESS.
        r.setStatus(Status.SUCCESS);
    }
    else
    {
        List<Pair<String, Boolean>> pairs = Workflows.listWorkflows();

        StringBuffer result = new StringBuffer();

        // An entry named wf with a true flag yields the line "wf enabled"; an empty list gives
        // empty text with SUCCESS.
        for (Pair<String, Boolean> pair : pairs)
        {
            result.append(pair.getLeft());
            result.append(' ');
            result.append(pair.getRight() ? "enabled" : "disabled");
            result.append('\n');
        }

        r.setText(new String(result));
        r.setStatus(Status.SUCCESS);
    }


    return r;
}


/* ====================================================================================
 * Static
 */
public static String getCommandName() { return commandName; }
} // class ListWorkflows
