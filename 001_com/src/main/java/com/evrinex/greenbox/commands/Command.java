package com.evrinex.greenbox.commands;

import com.evrinex.workflows.Response;

/** Command interface for command objects. To be implemented by all GreenBox
 * commands. Typically the constructor gets a string array of parameters.
 * null is a valid parameter array value.
 */
public interface Command
{
    /** Runs the command.
     *
     * @return  Result of the command.
     */
    public Response run();
}
