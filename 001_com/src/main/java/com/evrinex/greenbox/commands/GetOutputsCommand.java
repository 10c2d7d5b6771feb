/*
 * Answers GetOutputs by collecting the distinct output types from the translation pair strings,
 * optionally keeping only pairs whose input type equals the single argument. It then writes one
 * line per output type, followed by the suffixes its translator reports. The constructor parses
 * the arguments once, and run reads only the resulting fields.
 */
package com.evrinex.greenbox.commands;

import com.evrinex.greenbox.translators.Translator;
import com.evrinex.greenbox.translators.Translators;
import com.evrinex.util.Debug;
import com.evrinex.workflows.Response;

import java.text.BreakIterator;
import java.util.HashSet;

/**
 * Return a list of output types for a given input type.
 */
public class GetOutputsCommand
	implements Command
{
private static final String commandName = "GetOutputs";

/**
 * Set only for a "help" argument while debugging. Otherwise "help" leaves inputType null, so run
 * lists every output type.
 */
private boolean wantHelp = false;
private String inputType = null;

/* ====================================================================================
 * Command API
 */
@Override
@SuppressWarnings("unchecked")
public Response run()
{
	Response r = new Response();

	if (wantHelp)
		r.setText(
			"GetOutputs [inputType]: gets the output types for the\n" +
			"\tgiven input type. If the input type is absent all\n" +
			"\toutput types are returned. Where possible the suffixes\n" +
			"\tassociated with the type are output as well.\n");
	else
	{
		String[] pairs = Translators.getTranslationPairs();

		// With no pairs, the Response goes back without text or status set here.
		if (pairs == null)
			return r;

		// Word boundaries split each pair, and Java evaluates substring arguments left to right.
		// For a pair starting "a b", the boundaries are 0,1,2,3, so input is "a" and output is
		// "b", skipping the one separator segment.
		BreakIterator iter = BreakIterator.getWordInstance();
		// A set, so an output type shared by several pairs is printed once; its iteration order is
		// unspecified.
		HashSet<String> outputs = new HashSet<String>();

		for (int i = 0; i < pairs.length; ++i)
		{
			iter.setText(pairs[i]);

			String input = pairs[i].substring(iter.first(), iter.next());
			String output = pairs[i].substring(iter.next(), iter.next());

			if (inputType == null || input.equals(inputType))
				outputs.add(output);
		}

		StringBuffer buffer = new StringBuffer();
		String suffixes[];

		for (String output : outputs)
		{
			buffer.append(output);

			// The output type is the lookup key here; when no translator comes back, the line
			// holds the type name alone.
			Translator t = Translators.getTranslator(output, null);

			if (t != null)
			{
				suffixes = t.getInputSuffixes();

				if (suffixes != null)
					for (String suffix : suffixes)
						buffer.append(' ').append(suffix);
			}

			buffer.append('\n');
		}

		r.setText(new String(buffer));
		r.setStatus(Status.SUCCESS);
	}

  return r;
}


/* ====================================================================================
 * Constructors
 */
protected GetOutputsCommand(String[] args)
{
	if (args == null || args.length <= 0 || args[0] == null)
		;
	else if (args[0].equals("help"))
        wantHelp = Debug.debugging();
	else if (args == null || args.length < 1 || args[0] == null)
		;
	else
		inputType = args[0];
}

/**
 * Get the command name.
 * @return the name.
 */
public static String getCommandName() { return commandName; }


/* ====================================================================================
 * Local
 */
private GetOutputsCommand() {} // use command factory
} // class
