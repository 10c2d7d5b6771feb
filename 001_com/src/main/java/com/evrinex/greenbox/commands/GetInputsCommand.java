/*
 * Lists the input types that translators accept, optionally only those that translate into one
 * given output type. run() splits each entry from Translators.getTranslationPairs() into an input
 * word and an output word, and gathers the matching inputs in a set so each appears once. It then
 * writes one line per input, followed by that type's suffixes when a translator is found for it.
 */
package com.evrinex.greenbox.commands;

import com.evrinex.greenbox.translators.Translator;
import com.evrinex.greenbox.translators.Translators;
import com.evrinex.util.Debug;
import com.evrinex.workflows.Response;

import java.text.BreakIterator;
import java.util.HashSet;

/** Gets the input types for a given output type.
 * If the output type is absent all types are returned.
 */
public class GetInputsCommand implements Command
{
    private static final String commandName = "GetInputs";

    private boolean wantHelp = false;
    /**
     * null means no filter, so every input type is listed.
     */
    private String outputType = null;

    /** Returns the input types, one per line, each followed by its
     * suffixes where known.
     */
    @Override
    public Response run()
    {
        Response r = new Response();
        if(wantHelp)
        {
            r.setText("GetInputs [outputType]: gets the input types for the\n"
                +"\tgiven output type. If the output type is absent all\n"
                +"\tinput types are returned. Where possible the suffixes\n"
                +"\tassociated with the type are output as well.\n");
        }
        else
        {
            String[] pairs = Translators.getTranslationPairs();
            // With no pairs the response is returned with no text and no status set.
            if(pairs == null)
                return r;

            /* The first word of a pair is the input type, the word after
             * the separator is the output type.
            */
            BreakIterator iter = BreakIterator.getWordInstance();
            // The set removes duplicate inputs that appear in several pairs, and the order of the
            // output lines follows the set's iteration, not the order of the pairs.
            HashSet<String> inputs = new HashSet<String>();
            for(int i=0; i < pairs.length; i++)
            {
                iter.setText(pairs[i]);
                String input = pairs[i].substring(iter.first(),
                                                  iter.next());

                // The first next() only skips the segment between the two words, so this relies on
                // the separator being a single word-break segment.
                String output = pairs[i].substring(iter.next(), iter.next());

                if(outputType == null || output.equals(outputType))
                    inputs.add(input);
            }
            StringBuffer buffer = new StringBuffer();
            for(String input : inputs)
            {
                buffer.append(input);
                
                // Looked up by input type with a null second key; when no translator comes back
                // the line holds only the type name.
                Translator t = Translators.getTranslator(input,null);
                if(t != null)
                {
                    String[] suffixes = t.getInputSuffixes();
                    if(suffixes != null)
                    {
                        for(String suffix : suffixes)
                        {
                            buffer.append(' ');
                            buffer.append(suffix);
                        }
                    }
                }
                // Every line, including the last, ends with a newline.
                buffer.append('\n');
            }
            r.setText(new String(buffer));
            r.setStatus("Success");
        }
        return r;
    }

    protected GetInputsCommand(String[] args)
    {
        // "help" is checked first; a null first argument is treated like no argument, so no filter
        // is applied.
        if(args != null && args.length > 0
           && args[0] != null && args[0].equals("help"))
        {
            wantHelp = Debug.debugging();
        }else if(args == null || args.length < 1 || args[0] == null){
            /* Return if no arguments. */
        }else
            outputType = args[0];
    }

    public static String getCommandName()
    {
        return commandName;
    }

    private GetInputsCommand(){}
}
