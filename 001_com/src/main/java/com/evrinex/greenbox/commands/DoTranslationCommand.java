/*
 * Turns the arguments of a DoTranslation request into a translation job, then starts that job
 * either on the calling thread or on a new thread. The constructors do all parsing and job
 * creation, so run() only reads the stored help choice, jobID and synchronous flag. A jobID of 0
 * is the marker for no job. One argument form names input and output files and types plus the
 * flag; the other gives only types and the flag, with the input arriving as a streamed file, and
 * any arguments after these go to the translator.
 */
package com.evrinex.greenbox.commands;

import com.evrinex.greenbox.translators.TranslationJobFactory;
import com.evrinex.util.Debug;
import com.evrinex.util.Process;
import com.evrinex.workflows.Response;

import java.io.File;

/** Asynchronous or synchronous translation.
 * The input file name, output file name, input type, and output type must
 * be present, followed by the synchronous flag and any translator
 * arguments.
 *
 * When the job requires a file to translate it comes after the XML.
 */
public class DoTranslationCommand implements Command
{
    private static final String commandName = "DoTranslation";

    private boolean wantHelp = false;
    /**
     * Stays 0 when there are too few arguments or help is asked, and run() then answers NoSuchJob
     * instead of starting anything.
     */
    private long jobID = 0L;
    /**
     * Only read when a job exists, and in that case it has always been overwritten from the flag
     * argument.
     */
    private boolean synchronousTranslation = true;
    /**
     * Set only by the streamed-file constructor; otherwise it stays null.
     */
    private File file = null;

    /** Checks argument validity and stores values from arguments.
     * No job is created if there are too few arguments.
     */
    public DoTranslationCommand(String[] args)
    {
        // "help" as the first argument wins over any other arguments. With debugging off wantHelp
        // stays false and jobID stays 0, so run() reports NoSuchJob.
        if(args != null && args.length > 0 && args[0] != null && args[0].equals("help"))
        {
            wantHelp = Debug.debugging();
        }else if (args == null || args.length < 5){
            /* Return if no arguments. */
        }else{
            // Stays null with exactly five arguments; with seven, newArgs has length 2 and holds
            // args[5] and args[6].
            String[] newArgs = null;
            if (args.length > 5){
                newArgs = new String[args.length - 5];
                for(int i = 0; i < newArgs.length; i++)
                {
                    newArgs[i] = args[i + 5];
                }
            }
            jobID = TranslationJobFactory.createJob(args[0], args[1], args[2], args[3], newArgs);
            // parseBoolean gives true only for "true" in any letter case, so any other text, such
            // as "yes", makes the translation asynchronous.
            synchronousTranslation = Boolean.parseBoolean(args[4]);
        }
    }

    /**
     * Used when files were streamed with the command; the three leading arguments are the input
     * type, the output type and the synchronous flag.
     */
    protected DoTranslationCommand(String[] args, File[] files)
    {
        if(args != null && args.length > 0
           && args[0] != null && args[0].equals("help"))
        {
            wantHelp = Debug.debugging();
        }else if(args == null || args.length < 3){
            /* Return if no arguments. */
        }else{
            String[] newArgs = null;
            if (args.length > 3){
                newArgs = new String[args.length-3];
                for(int i=0; i < newArgs.length; i++)
                    newArgs[i] = args[i+3];
            }
            // Only the first file is used and any further files are ignored; with a null files
            // array the job is created with a null file.
            if(files != null && files[0] != null)
                file = files[0];
            jobID = TranslationJobFactory.createJob(file,args[0],args[1],newArgs);
            synchronousTranslation = Boolean.parseBoolean(args[2]);
        }
    }

    private DoTranslationCommand(){ /* Private constructor */ }

    /** Runs the translation and returns Response object.
     * NoSuchJob is set if no job was created.
     */
    @Override
    public Response run()
    {
        // The help path sets only text, so that response carries whatever status a new Response
        // starts with.
        Response r = new Response();

        if(wantHelp)
        {
            r.setText("DoTranslation [inputFileName] [outputFileName] [inputType] \n"
             +"\t[outputType] [true|false] [args...]: Do a translation.\n"
             +"\tTranslates the input file putting the translated file into\n"
             +"\tthe output file. The input file must be of the inputType\n"
             +"\tand the output file will be of the output type if a\n"
             +"\ttranslation exists. A synchronous translation will be done\n"
             +"\tif the fourth argument is true, asynchronous if false.\n"
             +"\tTranslations are placed in a queue to be processed when\n"
             +"\ta thread is available. This limits the number of processes\n"
             +"\tspawned by GreenBox and keeps the load reasonable on a machine.\n"
             +"\tFinally if the translator takes any arguments they are\n"
             +"\tgiven last. Returns the jobID if no error.\n"
             +"\tNOTE: In general asynchronous translations are preferred over\n"
             +"\tsynchronous translations.\n\n"

             +"DoTranslation [inputType] [outputType] [true|false] [args...]\n"
             +"\tSimilar to the above version but the input file is\n"
             +"\tstreamed after the XML. The result is available\n"
             +"\tthrough GetFile.\n\n"
             +"\tNOTE: If the Quit command has been invoked this command\n"
             +"\twill cancel the Quit.\n");
        }else if(jobID == 0L)
        {
            r.setStatus("NoSuchJob");
        }else if(synchronousTranslation){
            // startJob is called on this thread, and the status code is read only after it
            // returns.
            TranslationJobFactory.startJob(jobID);
            r.setJobID(jobID);

            // Status codes that mark a failed job.
            int st = TranslationJobFactory.getJobStatusCode(jobID);
            // Exactly these four Process codes count as failure; every other code is reported as
            // Success.
            if(st == Process.PROCESS_FAILED
               || st == Process.PROCESS_PROCESS_FAILED
               || st == Process.PROCESS_KILLED
               || st == Process.PROCESS_INTERRUPTED)
                r.setStatus("CommandFailed");
            else
                r.setStatus("Success");
            // The same Response is passed on so the job's status details are added to it.
            GetStatusCommand.getStatus(jobID,r);
        }else{
            // The job is started on a new thread and run() returns at once, so Success here only
            // means the thread was started; the outcome has to be read later by job ID.
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    TranslationJobFactory.startJob(jobID);
                }
            }
                                   ,"DoTranslationAsync");
            thread.start();
            r.setJobID(jobID);
            r.setStatus("Success");
        }

        return r;
    }

    /**
     * CommandFactory registers this class under this name.
     */
    public static String getCommandName()
    {
        return commandName;
    }
}
