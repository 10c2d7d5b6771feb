/*
 * Builds argument arrays for the external Aruba and Maya executables, whose locations come from
 * Globals, and runs them through exec. exec wraps the process's stdout, stderr and exit status in
 * a Response. Each command builder returns null without running anything when Globals reports no
 * executable location. The remaining methods work from Translators: they derive sorted,
 * duplicate-free lists of input and output type names from the translation pairs and map the
 * displayed name "WIRE" back to "SPF" when looking up suffixes. runWorkflow loads and runs a
 * Workflow.
 */
package com.evrinex.workflows;

import com.evrinex.actions.Workflow;
import com.evrinex.greenbox.translators.Translator;
import com.evrinex.greenbox.translators.Translators;
import com.evrinex.util.Globals;

import java.io.File;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * This class is Autodesk software's wrapper.
 */
public class Autodesk
{
    //**************************************************************************
    // Public static methods
    //**************************************************************************

    /**
     * Execute the specified command with the specified environment.
     *
     * @param command the command.
     * @param envp the environment.
     *
     * @return a response object.
     */
    public static Response exec(String[] command, String[] envp)
    {
        // run() completes before the getters are read; the Response setters then trim stdout and
        // stderr and store null for text that is empty after trimming.
        com.evrinex.util.Process p = new com.evrinex.util.Process(command, envp);
        p.run();
        Response r = new Response();
        r.setJobStdout(p.getStdout());
        r.setJobStderr(p.getStderr());
        r.setJobExitValue(p.getExitStatus());
        return r;
    } 

    /**
     * Translates a file using a specific input and output type.
     *
     * @param inputFile the input file.
     * @param outputFile the output file.
     * @param inputType the input type.
     * @param outputType the output type.
     * @param deleteSplineData true, delete spline data.
     *
     * @return a response object or <tt>null</tt>.
     */
    public static Response translate(String inputFile, String outputFile,
        String inputType, String outputType, boolean deleteSplineData)
    {
        boolean isWindows = Globals.isWindows();
        // Five slots are always used (app, -i, input, -o, output), plus three for the spline
        // options and one for the Windows flag; for example, Windows with deleteSplineData gives
        // 5+3+1 = 9 entries, which the index i fills exactly.
        String[] command =
            new String[5+(deleteSplineData ? 3 : 0)+(isWindows ? 1 : 0)];
        int i = 0;
        File arubaFile = Globals.getArubaLocation();
        // The array is already sized, but nothing runs and the caller gets null when no executable
        // location is known.
        if (arubaFile == null) return null;
        command[i++] = arubaFile.getPath();
        if (isWindows) command[i++] = "-disablecrashdialog";
        command[i++] = "-i";
        if (inputType == null)
        {
            command[i++] = inputFile;
        }
        else
        {
            // A type prefixes the file name in brackets, so type "X" and file "a.b" become the
            // single argument "[X]a.b"; a null type passes the bare name.
            command[i++] = "["+inputType+"]"+inputFile;
        }
        if (deleteSplineData)
        {
            command[i++] = "-delete";
            command[i++] = "-splinefit";
            command[i++] = ".";
        }
        // The spline options sit between the input and "-o", so the order of these blocks fixes
        // the argument order.
        command[i++] = "-o";
        if (outputType == null)
        {
            command[i++] = outputFile;
        }
        else
        {
            command[i++] = "["+outputType+"]"+outputFile;
        }
        return exec(command, null);
    } 
    
    public static Response translate(String inputFile, String outputFile)
    {
        return translate(inputFile, outputFile, null, null, false);
    } 
 
    public static Response translate(String inputFile,
            String outputFile, boolean deleteSplineData)
    {
        return translate(inputFile, outputFile, null, null, deleteSplineData);
    } 
    
    public static Response tessellate(String inputFile, String outputFile)
    {
        File arubaFile = Globals.getArubaLocation();
        if (arubaFile == null) return null;
        String app = arubaFile.getPath();
        String[] windowsCommand =
        {
            app,"-disablecrashdialog",
            "-i",inputFile,
            "-create","[","-u","-sp","1","1","-t","nonAdapt","]",
            "-edit",
            "-tess","nonAdapt",
                "[",
                    "-a","false",
                    "-s","entiredomain",
                    "-nu","8",
                    "-generatestrips","1",
                "]",
            "-create","[","-l","nonAdapt","]",
            "-o",outputFile
        };
        String[] otherCommand =
        {
            app,
            "-i",inputFile,
            "-create","[","-u","-sp","1","1","-t","nonAdapt","]",
            "-edit",
            "-tess","nonAdapt",
                "[",
                    "-a","false",
                    "-s","entiredomain",
                    "-nu","8",
                    "-generatestrips","1",
                "]",
            "-create","[","-l","nonAdapt","]",
            "-o",outputFile
        };
        // The two arrays differ only by "-disablecrashdialog" after the executable path.
        String[] command = Globals.isWindows() ?
            windowsCommand : otherCommand;
        return exec(command, null);
    }

    public static Response tessellate(String inputFile,
            String outputFile, String settingsFile)
    {
        File arubaFile = Globals.getArubaLocation();
        if (arubaFile == null) return null;
        String app = arubaFile.getPath();
        ArrayList<String> command = new ArrayList<String>();
        command.add(app);
        if (Globals.isWindows()) command.add("-disablecrashdialog");
        // Each option pair is added only when its value is non-null, so the list holds from one
        // entry (app alone) up to eight on Windows.
        if (inputFile != null)
        {
            command.add("-input");
            command.add(inputFile);
        }
        if (settingsFile != null)
        {
            command.add("-read");
            command.add(settingsFile);
        }
        if (outputFile != null)
        {
            command.add("-output");
            command.add(outputFile);
        }
        return exec(command.toArray(new String[command.size()]), null);
    }
    
    
    public static Response maya(String melScript, String version)
    {
        String[] command = new String[4];
        File mayaFile = Globals.getMayaLocation(version);
        // The one-argument overload passes a null version, leaving the choice to
        // Globals.getMayaLocation.
        if (mayaFile == null) return null;
        command[0] = mayaFile.getPath();
        command[1] = "-batch";
        command[2] = "-script";
        command[3] = melScript;
        return exec(command, null);
    }
    
    public static Response maya(String melScript)
    {
        return maya(melScript, null);
    }
    
    public static String[] getTranslationInputs()
    {
        String[] pairs = Translators.getTranslationPairs();
        if (pairs == null) return null;
        String[][] result = new String[2][pairs.length];
        // A word BreakIterator splits each pair; the text from first() to the first next() is its
        // leading word, so for a pair "A B" the input type is "A".
        BreakIterator iter = BreakIterator.getWordInstance();
        Set<String> set = new HashSet<String>();
        for (int i = 0; i < pairs.length; i++)
        {
            iter.setText(pairs[i]);
            String text = pairs[i].substring(iter.first(), iter.next());
            // "SPF" is reported under the name "WIRE"; getSuffixes maps it back.
            if ("SPF".equals(text))
            {
                set.add("WIRE");
            } else {
                set.add(text);
            }
        }
        // The set has already removed duplicate types across pairs; sorting gives a stable
        // alphabetical list.
        String[] results = set.toArray(new String[set.size()]);
        Arrays.sort(results);
        return results;
    }
    
    public static String[] getTranslationOutputs()
    {
        String[] pairs = Translators.getTranslationPairs();
        if (pairs == null) return null;
        String[][] result = new String[2][pairs.length];
        BreakIterator iter = BreakIterator.getWordInstance();
        Set<String> set = new HashSet<String>();
        
        for (int i = 0; i < pairs.length; i++)
        {
            iter.setText(pairs[i]);
            // The first next() skips the leading word; the following next() passes the separator,
            // and the last next() ends the second word, so "A B" yields "B". Java evaluates the
            // substring arguments left to right, which this order depends on.
            iter.next();
            String text = pairs[i].substring(iter.next(), iter.next());
            if ("SPF".equals(text))
            {
                set.add("WIRE");
            } else {
                set.add(text);
            }
        }
        String[] results = set.toArray(new String[set.size()]);
        Arrays.sort(results);
        return results;
    }
    
    public static String[] getSuffixes(String fileType)
    {
        // getTranslationOutputs lists "SPF" under the name "WIRE".
        if ("WIRE".equals(fileType)) fileType = "SPF";
        Translator translator = Translators.getTranslator(fileType, null);
        // No translator for the type gives null rather than an empty array.
        if (translator == null) return null;
        return translator.getInputSuffixes();
    }
    
    public static String getFileType(String file, byte[] buf)
    {
        return Translators.getFileType(file, buf);
    }
    
    public static boolean runWorkflow(File file)
    {
        try
        {
            Workflow workflow = Workflow.load(file);
            // A null workflow is not run but still returns true; any exception from loading or
            // running returns false.
            if (workflow != null) workflow.run(false);
            
            return true;
        }
        catch (Exception e)
        {

            return false;
        }
    }
    
    /**
     * With the constructor private, the class is used only through its static methods.
     */
    private Autodesk()
    {
    }
    
    public Locale getLocale()
    {
        return Globals.getLocale();
    }
    
} /* end class Autodesk */
