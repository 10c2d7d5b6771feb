package com.evrinex.greenbox.commands;

import com.evrinex.util.Debug;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Set;

/** Returns a Command object from a command name.
 * @see Command
 */
public class CommandFactory
{
    private static Hashtable<String, Class> commandTable =
                                new Hashtable<String, Class>();

    static
    {
        // Register top-level commands.

        if(Debug.debugging())
            commandTable.put(HelpCommand.getCommandName(),
                            HelpCommand.class);
        commandTable.put(RemoveJobCommand.getCommandName(),
                        RemoveJobCommand.class);
        commandTable.put(DoTranslationCommand.getCommandName(),
                        DoTranslationCommand.class);
        commandTable.put(GetFileCommand.getCommandName(),
                        GetFileCommand.class);
        commandTable.put(GetInputsCommand.getCommandName(),
                        GetInputsCommand.class);
        commandTable.put(GetNodeCommand.getCommandName(),
                        GetNodeCommand.class);
        commandTable.put(GetOutputsCommand.getCommandName(),
                        GetOutputsCommand.class);
        commandTable.put(GetStatusCommand.getCommandName(),
                        GetStatusCommand.class);
        commandTable.put(GetTranslationPairsCommand.getCommandName(),
                        GetTranslationPairsCommand.class);
        commandTable.put(KillJobCommand.getCommandName(),
                        KillJobCommand.class);
        commandTable.put(PingCommand.getCommandName(),
                        PingCommand.class);
        commandTable.put(PropertyCommand.getCommandName(),
                        PropertyCommand.class);
        commandTable.put(Quit.getCommandName(),Quit.class);
        commandTable.put(SubmitWorkflow.getCommandName(),
                         SubmitWorkflow.class);
        commandTable.put(ListWorkflows.getCommandName(),
                         ListWorkflows.class);
        commandTable.put(RemoveWorkflow.getCommandName(),
                         RemoveWorkflow.class);
        commandTable.put(EnableWorkflow.getCommandName(),
                         EnableWorkflow.class);
        commandTable.put(GetWorkflow.getCommandName(),
                         GetWorkflow.class);
    }

    /** Gets a command object from its name.
     * @param commandName   the name of the command.
     * @param parameters    the arguments of the command.
     * @return the command object or null if there is an error.
     */
    public static Command getCommandObject(String commandName,
                                           String[] parameters)
    {
        return getCommandObject(commandName,parameters,null);
    }

    /** Gets a command object from its name.
     * @param commandName   the name of the command.
     * @param parameters    the arguments of the command.
     * @param files     those associated with command
     * @return the command object or null if there is an error.
     */
    public static Command getCommandObject(String commandName,
                                           String[] parameters,
                                           File[] files)
    {
        if(commandName == null)
        {
            Debug.debug.warning("CommandFactory.getCommandObject() null commandName.");
            return null;
        }

        Class classObject = commandTable.get(commandName);
        if(classObject == null)
        {
            Debug.debug.warning("CommandFactory.getCommandObject() no \""+commandName+"\" in command table.");
            return null;
        }
        if(files == null)
            return getCommandObject(classObject,parameters);
        return getCommandObject(classObject,parameters,files);
    }

    /** Gets the command object.
     * @param classObject       the command class.
     * @param params            the string array of arguments to pass
     * @return the command object. Null if a constructor with a string array
     * parameter doesn't exists on the class or if the constructor cannot
     * be invoked.
     */
    private static Command
    getCommandObject(Class classObject, String[] params)
    {
        Class[] parameterTypes = new Class[1];
        parameterTypes[0] = String[].class;

        Constructor constructor = null;
        try{
            constructor = classObject.getDeclaredConstructor(parameterTypes);
        }
        catch(NoSuchMethodException e)
        {
            Debug.debug.warning("CommandFactory.getCommandObject() no such constructor on "+classObject.getName());
        }
        if(constructor == null)
        {
            Debug.debug.warning("CommandFactory.getCommandObject() no constructor.");
            return null;
        }

        Command result = null;
        Object[] initargs = new Object[1];
        initargs[0] = params;
        try{
            result = (Command)constructor.newInstance(initargs);
        }
        catch(Exception e)
        {
            Throwable cause = e.getCause();
            Debug.debug.warning("CommandFactory.getCommandObject() exception\n"
                    + e.toString()
                    + "\nCaused by:\n"
                    + ((cause == null)?"???":cause.toString()));
        }

        return result;
    }

    /** Gets the command object.
     * @param classObject       the command class.
     * @param params         string array to pass to ctor
     * @param files          File array to pass to ctor
     * @return the command object. Null if a constructor with string array
     * and File array parameters doesn't exists on the class or if the
     * constructor cannot be invoked.
     */
    private static Command
    getCommandObject(Class classObject, String[] params, File[] files)
    {
        Class[] parameterTypes = new Class[2];
        parameterTypes[0] = String[].class;
        parameterTypes[1] = File[].class;

        Constructor constructor = null;
        try{
            constructor = classObject.getDeclaredConstructor(parameterTypes);
        }
        catch(NoSuchMethodException e)
        {
            Debug.debug.warning("CommandFactory.getCommandObject() no such constructor on "+classObject.getName());
        }
        if(constructor == null)
        {
            Debug.debug.warning("CommandFactory.getCommandObject() no constructor.");
            return null;
        }

        Command result = null;
        Object[] initargs = new Object[2];
        initargs[0] = params;
        initargs[1] = files;
        try{
            result = (Command)constructor.newInstance(initargs);
        }
        catch(Exception e)
        {
            Debug.debug.warning("CommandFactory.getCommandObject() exception\n"+e.toString());
        }

        return result;
    }

    /** Returns an array of the command names.
     * @return array of the names or null if none.
     */
    public static String[] getCommandNames()
    {
        Set<String> commands = commandTable.keySet();
        if(commands == null)
            return null;
        String[] commandNames = new String[commands.size()];
        return commands.toArray(commandNames);
    }

    private CommandFactory()
    {
        /* private constructor */
    }
}
