/*
 * Looks up the log file name of one translation job, whose ID the caller passes as the first
 * argument. The constructor parses that argument into jobID. run then asks TranslationJobFactory
 * for the name and reports AbsentArgument for a missing ID, NoSuchJob for an unknown job, or
 * Success with the name as text.
 */
package com.evrinex.greenbox.commands;

import com.evrinex.greenbox.TranslationJobFactory;
import com.evrinex.util.Debug;
import com.evrinex.workflows.Response;

public class GetLogfileNameCommand implements Command {

    public Response run() {
        Response response = new Response();

        if ( wantHelp ) {
            response.setText ( "GetLogfileName [jobID]: gets the log file name for the given job.\n" +
                               "\tReturns NO_JOB text if the job doesn't exist." );
        } else {
            // jobID stays NO_JOB when no argument was given or it failed to parse, so both cases
            // report AbsentArgument, as does an argument of 0.
            if ( jobID == TranslationJobFactory.NO_JOB ) {
                response.setStatus ( "AbsentArgument" );
            } else {
                String logfileName
                    = TranslationJobFactory.getLogfileName ( jobID );

                if ( logfileName == null ) {
                    response.setStatus ( "NoSuchJob" );
                } else {
                    response.setText ( logfileName );
                    response.setStatus ( "Success" );
                }
            }
        }
        return response;
    }

    protected GetLogfileNameCommand ( String [] args ) {
        if (( args != null ) &&
            ( args.length > 0 ) &&
            ( args [ 0 ] != null ) &&
            ( args [ 0 ].equals ( "help" ))) {
            // Help is only honoured while debugging; otherwise wantHelp stays false and no ID is
            // parsed from help, so run reports AbsentArgument.
            wantHelp = Debug.debugging();
        } else if (( args != null ) &&
                   ( args.length > 0 ) &&
                   ( args [ 0 ] != null )) {
            try {
                jobID = Long.parseLong ( args [ 0 ] );
            } catch ( NumberFormatException e ) {
                Debug.debug.warning ( "GetLogFileNameCommand.java NumberFormatException occurred for \"" +
                                      "jobID\"." );
            }
        }
    }
    
    private GetLogfileNameCommand () {}

    // getCommandName returns the name of the command.
    public static String getCommandName() {
        return commandName;
    }

    // the name of the command.
    private static final String commandName = "GetLogfileName";

    private boolean wantHelp = false;
    private long jobID = TranslationJobFactory.NO_JOB;
}
