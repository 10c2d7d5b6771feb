package com.evrinex.util.server;

/**
 * The State enumeration describes any of the various service states
 * recognized by the Service Control Manager, as well as special extensions
 * to support the features we want to surface in the UI.
 */ 

public enum State
{
    // Initial unknown state.
    UNKNOWN,

    // The named service does not exist.
    NOT_INSTALLED,

    // The named service exists, but is stopped.
    INSTALLED,

    // The service is started and running.
    RUNNING,

    // The service could not be started.
    START_FAILED,

    // The service was stopped.
    STOPPED,

    // The service start type is disabled.
    DISABLED,

    // The service is denied access by Windows for some reason.
    DENIED,

    // A logon failure while trying to run has occurred.
    LOGON_FAILURE;

    /**
     * Given our wrapper's returned error text about
     * the service, synthesize our state.
     */

    static State getStateFromWindows(String command, String query)
    {
        // Stays UNKNOWN when neither text matches any known phrase, including when both are null.
        State state = UNKNOWN;

        if (command == null && query == null)
            return state;

        // The query result is settled first, because several command checks below only apply while
        // the state is still UNKNOWN.
        if (query != null) {
            if (query.contains("Access is denied"))
                state = DENIED;
            else if (query.contains("Service is not installed"))
                state = NOT_INSTALLED;
            else if (query.contains("Service is installed")) {
                // Running is tested before the start type, so a running service reports RUNNING
                // even when its start type is disabled.
                if (query.contains("Running: Yes"))
                    state = RUNNING;
                else if (query.contains("Start Type: Disabled"))
                    state = DISABLED;
                else
                    state = INSTALLED; // stopped
            }
        }

        if (command != null) {
            if (command.contains("started") && state == UNKNOWN)
                state = RUNNING;
            if (command.contains("removed.") && state == UNKNOWN)
                state = NOT_INSTALLED;

            // Logon failure, start failure and access denied apply whatever the query reported.
            // Logon failure is checked last, so it overrides an earlier "started" match.
            if (command.contains("did not start due to logon failure"))
                state = LOGON_FAILURE;
            else if (command.contains("Service is installed.") && state == UNKNOWN)
                state = INSTALLED;
            else if (command.contains("stopped.") && state == UNKNOWN)
                state = STOPPED;
            else if (command.contains("but failed to start."))
                state = START_FAILED;
            else if (command.contains("Access is denied"))
                state = DENIED;
        }

        return state;
    }
}
