/*
 * Answers a request for the list of translator classes by joining the names from
 * Translators.getTranslationClasses, one per line, into a Response marked Success. When it is
 * built with the argument help while debugging is on, it returns a one-line usage text instead.
 */
package com.evrinex.greenbox.commands;

import com.evrinex.greenbox.translators.Translators;
import com.evrinex.util.Debug;
import com.evrinex.workflows.Response;

public class GetClassesCommand implements Command {
    protected GetClassesCommand ( String [] args ) {
        if (( args != null ) &&
            ( args.length > 0 ) &&
            ( args [ 0 ] != null ) &&
            ( args [ 0 ].equals ( "help" ))) {
            // Help mode follows Debug.debugging(), so with debugging off a help argument yields
            // the class list.
            wantHelp = Debug.debugging();
        }
    }
    public Response run() {
        Response response = new Response();

        if ( wantHelp ) {
            response.setText ( commandName +
                               ": returns a list of translator classes." );
        } else {
            String [] classes = Translators.getTranslationClasses();

            // A null list returns the empty Response with no text and no status set.
            if ( classes == null ) {
                return response;
            }
            StringBuffer sb = new StringBuffer();

            for ( int index = 0; index < classes.length; index++ ) {
                // Each name ends with a newline, so classes a and b give the text a, newline, b,
                // newline.
                sb.append ( classes [ index ] ).append ( '\n' );
            }
            response.setText ( new String ( sb ));
            response.setStatus ( "Success" );
        }
        return response;
    }
    
    private GetClassesCommand() {}
    
    // getCommandName returns the name of the command.
    public static String getCommandName() {
        return commandName;
    }

    // the name of the command.
    private static final String commandName = "GetClasses";

    private boolean wantHelp = false;
}
