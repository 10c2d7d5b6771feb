/*
 * Replaces the list of output file names recorded for a translation job. The constructor takes the
 * job ID from the first argument and each later argument as a file name. run passes them to
 * TranslationJobFactory.setFilenames and reports AbsentArgument, NoSuchJob or Success.
 */
package com.evrinex.greenbox.commands;

import com.evrinex.greenbox.TranslationJobFactory;
import com.evrinex.util.Debug;
import com.evrinex.workflows.Response;

public class SetFilesCommand implements Command {

    public Response run() {
        Response response = new Response();

        if ( wantHelp ) {
            response.setText ( "SetFiles [jobID] [filename] [filename] ...: sets the files produced by a job." );
        } else {
            // Zero means no usable ID: a lone argument, a help argument with debugging off, or an
            // ID that failed to parse.
            if ( jobID == 0 ) {
                response.setStatus ( "AbsentArgument" );
            } else {
                if ( !TranslationJobFactory.setFilenames ( jobID, filenames )) {
                    response.setStatus ( "NoSuchJob" );
                } else {
                    response.setStatus ( "Success" );
                }
            }
        }
        return response;
    }

    protected SetFilesCommand ( String [] args ) {
        if (( args != null ) &&
            ( args.length > 0 )) {
            if (( args [ 0 ] != null ) &&
                ( args [ 0 ].equals ( "help" ))) {
                wantHelp = Debug.debugging();
            } else if ( args.length > 1 ) {
                try {
                    jobID = Long.parseLong ( args [ 0 ] );
                } catch ( NumberFormatException e ) {
                    Debug.debug.warning ( "SetFilesCommand.java NumberFormatException occurred for \"" +
                                          "jobID\"." );
                }
                // Names are copied in order without the ID, so arguments 42 a.txt b.txt give
                // filenames a.txt and b.txt for job 42; null entries are copied as they are.
                filenames = new String [ args.length - 1 ];
                for ( int index = 1; index < args.length; index++ ) {
                    filenames [ index - 1 ] = args [ index ];
                }
            }
        }
    }
    
    private SetFilesCommand() {}

    // getCommandName returns the name of the command.
    public static String getCommandName() {
        return commandName;
    }

    // the name of the command.
    private static final String commandName = "SetFiles";

    private boolean wantHelp = false;
    private long jobID = 0;
    private String [] filenames = null;
}
