/*
 * Reads one named property, optionally setting it first as a system property, or lists every name
 * from Properties with its value, one "name = value" line each.
 */
package com.evrinex.greenbox.commands;

import com.evrinex.util.Debug;
import com.evrinex.util.Properties;
import com.evrinex.workflows.Response;

import java.util.Iterator;

/**
 * Command to get or set a property.
 */
public class PropertyCommand
	implements Command
{
private static final String commandName = "Property";

private boolean wantHelp = false;
private String name = null;
/**
 * Filled only from a second argument while debugging, so outside debugging the command can only
 * read.
 */
private String value = null;

/* ====================================================================================
 * Command API
 */
@Override
public Response run()
{
	Response r = new Response();

	if (wantHelp)
		r.setText(
			"Property {name} {value}: gets or sets the value of the named property\n" +
			"\tor gets all properties. Set only if debugging.");
	else if (name != null)
	{
		if (value != null)
        	System.setProperty(name, value);

		r.setText(name + " = " + Properties.get(name));
		r.setStatus(Status.SUCCESS);
	}
	else
	{
		Iterator names = Properties.propertyNames();

		StringBuffer buffer = new StringBuffer();

		while (names.hasNext())
		{
			// This local shadows the name field, which is null on this path.
			String name = (String)names.next();

			buffer.append(name)
				  .append(" = ")
				  .append(Properties.get(name))
				  .append('\n');
		}

		r.setText(new String(buffer));
		r.setStatus(Status.SUCCESS);
	}

	return r;
}


/* ====================================================================================
 * Constructors
 */
protected PropertyCommand(String[] args)
{
	if (args == null || args.length <= 0 || args[0] == null)
		;
	else if (args[0].equals("help"))
        wantHelp = Debug.debugging();
	else if (args != null && args.length > 0)
	{
		name = args[0];

		// Arguments after the second are ignored.
		if (args.length > 1)
			if (Debug.debugging())
				value = args[1];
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
private PropertyCommand() {} // use command factory
} // PropertyCommand
