package com.evrinex.greenbox.commands;

import com.evrinex.greenbox.translators.Translators;
import com.evrinex.util.Debug;
import com.evrinex.workflows.Response;

/**
 * Command objects are created and run based on strings received from clients.
 * This one is to get translation pairs.
 */
public class GetTranslationPairsCommand
	implements Command
{
private static final String commandName = "GetPairs";

private boolean wantHelp = false;

/* ====================================================================================
 * Command API
 */
@Override
public Response run()
{
	Response r = new Response();

	if (wantHelp)
		r.setText(
			"GetPairs: Gets a list of all the translation pairs.\n" +
			"\tThe first string in the response is the input type,\n" +
			"\tand the second is the output type\n" +
			"\tAfter this are listed products that\n" +
			"\tare authorized to do the translation, or 'all' if all\n" +
			"\tproducts are permitted the translation.\n");
	else
	{
		String[] pairs = Translators.getTranslationPairs();

		// With no pairs the response goes back with no text and no success status.
		if (pairs == null)
			return r;

		StringBuffer buffer = new StringBuffer();

		// One pair per line, unchanged: input type, output type, then the permitted products or
		// 'all'.
		for (int i = 0; i < pairs.length; ++i)
			buffer.append(pairs[i]).append('\n');

		r.setText(new String(buffer));
		r.setStatus(Status.SUCCESS);
	}

  return r;
}


/* ====================================================================================
 * Constructors
 */
protected GetTranslationPairsCommand(String[] args)
{
	// Outside debugging a "help" argument is ignored and the pairs are listed.
	if (args == null || args.length <= 0 || args[0] == null)
		;
	else if (args[0].equals("help"))
        wantHelp = Debug.debugging();
}

/**
 * Get the command name.
 * @return the name.
 */
public static String getCommandName() { return commandName; }


/* ====================================================================================
 * Local
 */
private GetTranslationPairsCommand() {} // use command factory
} // class
