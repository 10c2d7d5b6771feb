package com.evrinex.greenbox.commands;

import com.evrinex.greenbox.translators.Translator;
import com.evrinex.greenbox.translators.Translators;
import com.evrinex.util.Debug;
import com.evrinex.workflows.Response;

/** Gets an xml node from a translator. Deprecated.
 * The keys are supplied to find the translator and a prefix for
 * the xpath and then the xpath. Four arguments should be present.
 *
 * Only the input suffix xpath is supported.
 */
public class GetNodeCommand implements Command
{
    private static final String commandName = "GetNode";

    private boolean wantHelp = false;
    private Translator translator = null;
    private String xpath = null;

    protected GetNodeCommand(String[] args)
    {
        if(args != null && args.length > 0
           && args[0] != null && args[0].equals("help"))
        {
            wantHelp = Debug.debugging();
        }else if(args == null || args.length < 4){
            /* Return if no arguments. */
        }else{
            translator = Translators.getTranslator(args[0],args[1]);
            xpath = args[3];
        }
    }

    private GetNodeCommand(){};

    /** Returns the translator's input suffixes separated by spaces if the
     * supported xpath was given; otherwise the status stays Deprecated.
     */
    @Override
    public Response run()
    {
        Response r = new Response();
        r.setStatus("Deprecated");
        if(wantHelp)
        {
            r.setText("GetNode [inputType] [outputType] [prefix] [xpath]: DEPRECATED\n"
            +"\tGets an XML attribute or element from the translator that matches\n"
            +"\tthe input and output types. The node is selected using the\n"
            +"\tgiven xpath which uses the given namespace prefix.");
        }
        else if(translator == null || xpath == null)
        {
            r.setStatus("AbsentArgument");
        }else if("/at:translator/at:input/at:filetype/@suffix".equals(xpath)){
            r.setStatus("Success");
            String[] suffixes = translator.getInputSuffixes();
            StringBuffer buffer = new StringBuffer();
            if(suffixes != null && suffixes.length > 0)
            {
                for(int i=0; i < suffixes.length; i++)
                {
                    if(i > 0)
                        buffer.append(' ');
                    buffer.append(suffixes[i]);
                }
            }
            r.setText(buffer.toString());
        }
        return r;
    }

    public static String getCommandName()
    {
        return commandName;
    }
}
