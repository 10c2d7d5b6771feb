/*
 * Answers a GetFile request for a translation job: one of its files by index, its destination
 * file, or a newline-joined list of its filenames. The constructor parses the job ID and the
 * selector into fields, and run() takes the first case that holds, in the order help, missing job
 * ID, index, dest, list. A job ID that is absent or does not parse leaves jobID at 0, and the
 * answer is then AbsentArgument.
 */
package com.evrinex.greenbox.commands;

import com.evrinex.greenbox.translators.TranslationJobFactory;
import com.evrinex.util.Debug;
import com.evrinex.workflows.Response;

/** Gets a file for a job.
 * The second argument selects the file:<br/>
 * 1. A non-negative index returns the indexed file of the job.<br/>
 * 2. "dest" returns the destination file.<br/>
 * 3. "list" returns the filenames separated by newline characters.
 */
public class GetFileCommand implements Command
{
    private static final String commandName = "GetFile";

    private boolean wantHelp = false;
    private boolean wantDest = false;
    private boolean wantList = false;

    /**
     * -1 means no index was given. A negative number such as "-2" also parses to below 0 and so
     * ends in AbsentArgument.
     */
    private int index = -1;

    /**
     * 0 is both the default and the value left when the first argument is not a number.
     */
    private long jobID = 0L;

    /** Returns the requested file or list of filenames.
     */
    @Override
    public Response run()
    {
        Response r = new Response();
        if(wantHelp)
        {
            r.setText("GetFile [jobID] [#|dest|list]: returns a file.\n"
                    +"# returns an indexed file from the list.\n"
                    +"dest returns the product file, and list returns a list\n"
                    +"of product files.\n"
                    +"GetFile 0 is the same as GetFile dest.\n"
                    +"AbsentArgument is returned if an argument is missing\n"
                    +"or bad. NoSuchJob is returned if the jobID doesn't map\n"
                    +"to a job.");
        }
        else if (jobID == 0L)
        {
            r.setStatus("AbsentArgument");
        }
        else if(index >= 0)
        {
            r.setFile(TranslationJobFactory.getFile(jobID,index));
        }
        else if(wantDest)
        {
            r.setFile(TranslationJobFactory.getDestinationFile(jobID));
        }
        else if(wantList)
        {
            String[] filenames = TranslationJobFactory.getFilenames(jobID);
            // Both a null list and an empty list are reported as NoSuchJob.
            if(filenames == null || filenames.length == 0)
                r.setStatus("NoSuchJob");
            else
            {
                StringBuffer buf = new StringBuffer();
                // For {"a", "b"} the text is "a\nb", with no trailing newline.
                for(int i=0; i < filenames.length; i++)
                {
                    if(i > 0)
                        buf.append('\n');
                    buf.append(filenames[i]);
                }
                r.setText(buf.toString());
                r.setStatus("Success");
            }
        }
        else
        {
            // A second argument that is no index, dest or list.
            r.setStatus("AbsentArgument");
        }
        return r;
    }

    protected GetFileCommand(String[] args)
    {
       // With no arguments every field keeps its default, which leads to AbsentArgument.
       if(args == null || args.length <= 0)
            return;
        
        // A single argument other than "help" sets nothing, so jobID stays 0.
        if(args[0] != null && args[0].equals("help"))
            wantHelp = Debug.debugging();
        else if(args.length > 1)
        {
            try{
                // When this fails the selector is still parsed, but run() answers AbsentArgument
                // because jobID is 0.
                jobID = Long.parseLong(args[0]);
            }catch(NumberFormatException e){
                Debug.debug.warning("GetFileCommand.java NumberFormatException occurred for \"jobID\".");
            }
            if(args[1] == null)
                return;

            try{
                // Any text that parses as an integer is taken as an index, so "0" selects index 0
                // and never reaches the dest branch.
                index = Integer.parseInt(args[1]);
            }catch(NumberFormatException e){
                if(args[1].equals("dest"))
                    wantDest = true;
                else if(args[1].equals("list"))
                    wantList = true;
            }
        }
    }

    public static String getCommandName()
    {
        return commandName;
    }

    private GetFileCommand(){}
}
