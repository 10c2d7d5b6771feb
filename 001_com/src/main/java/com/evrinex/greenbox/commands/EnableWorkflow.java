package com.evrinex.greenbox.commands;

import com.evrinex.bluebox.workflows.Workflows;
import com.evrinex.util.Debug;
import com.evrinex.util.Text;
import com.evrinex.workflows.Response;

import java.io.File;

/** Enables or disables a workflow.
 */
class EnableWorkflow implements Command
{
    private static final String commandName = "EnableWorkflow";

    private final boolean wantHelp;
    private final String workflowName;
    private final boolean enable;
    
    /** Checks argument validity and stores values from arguments.
     * @param args  [0] name of workflow.
     * [1] "enable" to enable, anything else disables.
     */
    public EnableWorkflow(String[] args)
    {
        final boolean oneArg = args != null &&
                               args.length == 1 &&
                               args[0] != null;
        final boolean twoArgs = args != null &&
                                args.length == 2 &&
                                args[0] != null &&
                                args[1] != null;
        this.wantHelp = oneArg && args[0].equals("help")
                        ? Debug.debugging()
                        : false;
        this.workflowName = twoArgs && !args[0].equals("help")
                            ? args[0]
                            : null;
         enable = twoArgs && args[1].equals("enable");
    }

    /** Enables or disables workflows.
     * @return A Response with Success status on success. IOException is
     * set if the workflow location could not be determined,
     * AbsentArgument if there was no workflow name and InvalidArgument
     * if the workflow could not be enabled or disabled.
     */
    @Override
    public Response run()
    {
        final Response r = new Response();

        if(this.wantHelp)
        {
            r.setText("EnableWorkflow"
                      +"workflow "
                      +"\"enable\"|\"disable\"\n"
                      +"\tReturns Success if the workflow was disabled or "
                      +"enabled.\n\t"
                      +"InvalidArgument is returned if the workflow does "
                      +"not exist.\n\tIOException is returned if the "
                      +"workflow location could not\n\t"
                      +"be determined. "
                      +"Enabling an enabled workflow or disabling\n\t"
                      +"a disabled workflow will return Success.\n"
                      );
        }
        else
        {
            final File location = Workflows.getWorkflowsLocation();
            if(location == null)
            {
                r.setStatus("IOException");
                r.setText(Text.get("no_workflow_location"));
            }
            else if(this.workflowName == null)
                r.setStatus("AbsentArgument");
            else if(Workflows.enableWorkflow(this.workflowName, this.enable))
                r.setStatus("Success");
            else
                r.setStatus("InvalidArgument");
        }

        return r;
    }

    public static String getCommandName()
    {
        return commandName;
    }
}
