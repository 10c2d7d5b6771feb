package com.evrinex.greenbox;

import com.evrinex.util.Debug;
import com.evrinex.util.FileSupport;
import com.evrinex.util.Properties;
import com.evrinex.util.Text;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

// Static class to keep up with TranslationJobs.

public class TranslationJobFactory {
    public static final long NO_JOB = 0;

    private static Hashtable<Long, TranslationJob> jobTable = new Hashtable<Long, TranslationJob>();

    private static final String LIFESPAN_STR = "greenbox.lifespan";
    private static final String NAPTIME_STR = "greenbox.naptime";
    private static final String JOB_REMOVED = "greenbox.job_removed";

    // NUM_STATUS_CODES--the number of job status codes.
    private static final int NUM_STATUS_CODES = 9;

    private static final long LIFESPAN;
    private static final long NAPTIME;

    protected static void shutdown () {
        synchronized ( jobTable ) {
            Collection<TranslationJob> jobs
                = jobTable.values();
            if ( jobs != null ) {
                for ( TranslationJob job : jobs ) {
                    job.killProcess();
                }
            }
            try {
                ObjectOutputStream oo
                    = new ObjectOutputStream ( new FileOutputStream ( serFile ));
                oo.writeObject ( jobTable );
                oo.close();
            } catch ( IOException e ) {
                Debug.debug.warning ( "Failed to write serialization file.\n" + e.getMessage() );
            }
        }
    }

    private static void addJob ( TranslationJob job ) {
        synchronized ( jobTable ) {
            jobTable.put ( new Long ( job.getJobID() ), job );
        }
    }

    // creates a job and adds it to the job table.
    public static long createJob ( String inputFilename, String outputFilename,
                                   String inputType, String outputType,
                                   String [] arguments ) {
        TranslationJob job
            = new TranslationJob ( inputFilename, outputFilename,
                                   inputType, outputType,
                                   arguments );
        addJob ( job );
        return job.getJobID();
    }

    // up-front version
    public static long createJob ( File inFile,
                                   String inputType,
                                   String outputType,
                                   String [] arguments ) {
        TranslationJob job
            = new TranslationJob ( inFile, inputType, outputType, arguments );
        addJob ( job );
        return job.getJobID();
    }

    // retrieves a job given a job ID.  Returns null if no such job exists.
    private static TranslationJob getJob ( long jobID ) {
        TranslationJob job = null;

        if ( jobID == NO_JOB ) {
            return job;
        }
        synchronized ( jobTable ) {
            job = jobTable.get ( new Long ( jobID ));
        }
        return job;
    }    

    // getStatusCode returns the numeric status code of the job or 0 if the
    // job does not exist.
    public static int getJobStatusCode ( long jobID ) {
        TranslationJob job = null;

        if (( job = getJob ( jobID )) == null ) {
            return 0;
        }
        synchronized ( job ) {
            return job.getStatus();
        }
    }

    // getStatus returns a string describing the status of the job.
    public static String getJobStatus ( long jobID ) {
        return statusCodes [ getJobStatusCode ( jobID ) ];
    }
    // Getting a localized job--same as above but returns a localized string.
    public static String getLocalizedJobStatus ( long jobID ) {
        return localizedStatusCodes [ getJobStatusCode ( jobID ) ];
    }
    

    // getStdout returns output sent to stdout by the translation command.
    public static String getJobStdout ( long jobID ) {
        TranslationJob job = null;

        if (( job = getJob ( jobID )) == null ) {
            return null;
        }
        synchronized ( job ) {
            return job.getStdout();
        }
    }

    // getStderr returns output sent to stderr by the translation command.
    public static String getJobStderr ( long jobID ) {
        TranslationJob job = null;

        if (( job = getJob ( jobID )) == null ) {
            return null;
        }
        synchronized ( job ) {
            return job.getStderr();
        }
    }

    // Returns -1 if the job does not exist.
    // Returns the job's exit value otherwise.
    public static int getJobExitValue ( long jobID ) {
        TranslationJob job = null;

        if (( job = getJob ( jobID )) == null ) {
            return -1;
        }
        synchronized ( job ) {
            return job.getExitValue();
        }
    }

    // startJob kicks off a job.
    public static void startJob ( long jobID ) {
        TranslationJob job = null;

        job = getJob ( jobID );
        if ( job != null ) {
            job.doTranslation();
        }
    }

    // killJob kills a job that is running.
    public static void killJob ( long jobID ) {
        TranslationJob job = null;

        job = getJob ( jobID );
        if ( job != null ) {
            job.killProcess();
        }
    }

    // removeJob removes a job from the jobTable unless it is running, idle or waiting.
    public static boolean removeJob ( long jobID ) {
        TranslationJob job = null;
        int status = 0;

        job = getJob ( jobID );
        if ( job == null ) {
            return false;
        }
        status = job.getStatus();
        // 2 = running, 1 = idle, 8 = waiting
        if (( status != 2 ) &&
            ( status != 1 ) &&
            ( status != 8 )) {
            synchronized ( jobTable ) {
                jobTable.remove ( new Long ( jobID ));
            }
        } else {
            return false;
        }
        Debug.debug.warning ( Text.get ( JOB_REMOVED ) + ' ' +
                              Long.toString ( jobID ) + " \"" + job.getCommand() + "\".");
        job.cleanup();
        return true;
    }

    // removeDormantJobs loops through the list of jobs and takes out the ones
    // which have expired.
    protected static void removeDormantJobs() {
        Set<Long> keys = null;
        long [] jobIDs;
        long ts = NO_JOB;
        TranslationJob job = null;
        
        synchronized ( jobTable ) {
            keys = jobTable.keySet();
            Iterator<Long> i = keys.iterator();
            int index = 0;
            jobIDs = new long [ keys.size() ];
            while ( i.hasNext() ) {
                jobIDs [ index++ ] = i.next();
            }
        }
        for ( int index = 0; index < jobIDs.length; index++ ) {
            job = getJob ( jobIDs [ index ]);
            if ( job == null ) {
                continue;
            }
            synchronized ( job ) {
                ts = job.getTimestamp();
            }
            if (( System.currentTimeMillis() - ts ) > LIFESPAN ) {
                killJob ( jobIDs [ index ] );
                removeJob ( jobIDs [ index ] );
            }
        }
    }

    // getLogfileName returns the name of the log file.
    public static String getLogfileName ( long jobID ) {
        TranslationJob job = null;

        if (( job = getJob ( jobID )) == null ) {
            return null;
        }
        synchronized ( job ) {
            return job.getLogfileName();
        }
    }
        
    // getDestinationFile returns a file where we want the output to go.
    public static File getDestinationFile ( long jobID ) {
        TranslationJob job = null;

        if (( job = getJob ( jobID )) == null ) {
            return null;
        }
        synchronized ( job ) {
            return job.getDestinationFile();
        }
    }
        
    // getFile returns a File object for one of JobID's files.
    public static File getFile ( long jobID, int index ) {
        TranslationJob job = null;

        if (( job = getJob ( jobID )) == null ) {
            return null;
        }
        synchronized ( job ) {
            return job.getFile(index);
        }
    }

    // getLogfile returns a handle to the logfile object
    // or null if no such job.
    public static File getLogfile ( long jobID ) {
        TranslationJob job = null;
        if (( job = getJob ( jobID )) == null ) {
            return null;
        }
        synchronized ( job ) {
            return job.getLogfile();
        }
    }

    // setFilenames allows callers to reset the list of files that the translator emits.
    public static boolean setFilenames ( long jobID, String [] filenames ) {
        TranslationJob job = null;

        if (( job = getJob ( jobID )) == null ) {
            return false;
        }
        synchronized ( job ) {
            job.setFilenames ( filenames );
        }
        return true;
    }

    // getFilenames returns the filenames that were generated.
    public static String [] getFilenames ( long jobID ) {
        TranslationJob job = null;
        if (( job = getJob ( jobID )) == null ) {
            return null;
        }
        synchronized ( job ) {
            return job.getFilenames();
        }
    }
    
    // STATIC INITIALIZATION BEGINS HERE.

    // Fill in arrays giving job status in both English and the default locale.

    public static final String [] statusCodes = new String [ NUM_STATUS_CODES ];
    public static final String [] localizedStatusCodes = new String [ NUM_STATUS_CODES ];

    static {

        // Set up codes so as to return something meaningful if things go wrong.
        for ( int index = 0; index < NUM_STATUS_CODES; index++ ) {
            statusCodes [ index ] = "";
            localizedStatusCodes [ index ] = "";
        }
        
        localizedStatusCodes [ 0 ] = Text.get ( "greenbox.no_job" );
        localizedStatusCodes [ 1 ] = Text.get ( "greenbox.job_idle" );
        localizedStatusCodes [ 2 ] = Text.get ( "greenbox.job_running" );
        localizedStatusCodes [ 3 ] = Text.get ( "greenbox.job_failed" );
        localizedStatusCodes [ 4 ] = Text.get ( "greenbox.job_process_failed" );
        localizedStatusCodes [ 5 ] = Text.get ( "greenbox.job_done" );
        localizedStatusCodes [ 6 ] = Text.get ( "greenbox.job_interrupted" );
        localizedStatusCodes [ 7 ] = Text.get ( "greenbox.job_killed" );
        localizedStatusCodes [ 8 ] = Text.get ( "greenbox.job_waiting" );

        statusCodes [ 0 ] = "No such job.";
        statusCodes [ 1 ] = "Job idle.";
        statusCodes [ 2 ] = "Job running.";
        statusCodes [ 3 ] = "Job failed.";
        statusCodes [ 4 ] = "Job process failed.";
        statusCodes [ 5 ] = "Job done.";
        statusCodes [ 6 ] = "Job interrupted.";
        statusCodes [ 7 ] = "Job killed.";
        statusCodes [ 8 ] = "Job waiting.";

        long temp = 0;
        
        try {
            temp = Long.parseLong ( Properties.get ( LIFESPAN_STR ));
        } catch ( NumberFormatException e ) {
            Debug.debug.warning ( "TranslationJobFactory.java NumberFormatException occurred for \"" +
                                  "LIFESPAN\"." );
        }
        LIFESPAN = temp;
        
        temp = 0;
        try {
            temp = Long.parseLong ( Properties.get ( NAPTIME_STR ));
        } catch ( NumberFormatException e ) {
            Debug.debug.warning ( "TranslationJobFactory.java NumberFormatException occurred for \"" +
                                  "NAPTIME\"." );
        }
        NAPTIME = temp;
        if ( LIFESPAN > 0 && NAPTIME > 0 ) {
            Thread reaper = new Thread ( new Runnable() {
                    public void run () {
                        while ( true ) {
                            try {
                                Thread.sleep ( NAPTIME );
                            } catch ( InterruptedException ee ) { }
                            removeDormantJobs();
                        }
                    }
                }, "Reaper" );
            reaper.start();
        }
        
        String [] dirs = {

            Properties.get ( "java.io.tmpdir" ),
            "/var/tmp",
            "/tmp",
            "/usr/tmp",
            "/WINNT",
            "C:\\WINNT",
            Properties.get ( "user.home" ) + "/tmp",
            Properties.get ( "user.dir" ),
            Properties.get ( "user.home" )
        };
        File dir = FileSupport.getValidDirectory ( dirs );

        if ( dir == null ) {
            serFile = new File ( "GreenBox.ser" );
        } else {
            serFile = new File ( dir, "GreenBox.ser" );
        }
        try ( FileInputStream fi = new FileInputStream ( TranslationJobFactory.serFile );
              ObjectInputStream oi = new ObjectInputStream ( fi )) {
            // Only the job table's own classes are read from the shared temp directory.
            oi.setObjectInputFilter ( ObjectInputFilter.Config.createFilter (
                "java.util.Hashtable;java.lang.*;java.io.File;com.evrinex.**;!*" ));
            Hashtable<Long, TranslationJob> data
                = (Hashtable<Long, TranslationJob>) oi.readObject();
            oi.close();
            for ( TranslationJob job : data.values() ) {
                addJob ( job );
            }
            oi.close();
        } catch ( IOException e ) {
            Debug.debug.warning ( "Caught IOException reading serialized data.\n" + e.getMessage() );
        } catch ( ClassNotFoundException e ) {
            Debug.debug.warning ( "Serialization file is incompatible." );
        }
    }

    // the serialization file.
    private static File serFile;
}
