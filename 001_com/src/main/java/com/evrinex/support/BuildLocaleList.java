/*
 * Command-line tool that finds the files in a directory whose names start with the text bundle
 * name and writes one locale ID per file to an output file. Each ID is the part of the name
 * between the bundle name and the properties ending. Wrong arguments, a missing or unreadable
 * directory, no matching files or an output file that cannot be opened each print a message and
 * exit with status 1.
 */
package com.evrinex.support;

import com.evrinex.util.Globals;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class BuildLocaleList
{
    /**
     * Create a file containing the list of locales we support
     */
    public static void main(String[] args)
    {
        final String appName = BuildLocaleList.class.getName();
        if (args.length != 2)
        {
            System.err.println("Usage: " + appName + " <dir> < file>\n" +
            		           "  where:\n" + 
                               "\tdir  is the directory the " +
            		           Globals.getTextBundleName() +
                               " bundle is located.\n" +
            		           "\tfile is the file to write the locale IDs to.");
            System.exit(1);
        }
        
        final File dir = new File(args[0]);
        if (!dir.exists())
        {
            System.err.println(appName + " \"" + dir.getPath() + 
            		           "\" does not exist.");
            System.exit(1);
        }
        if (!dir.canRead())
        {
            System.err.println(appName + " cannot read from \"" + 
            		           dir.getPath() + "\".");
            System.exit(1);
        }
        
        final File result = new File(args[1]);
        File[] files = dir.listFiles(new FileFilter()
        {
            public boolean accept(File f)
            {
                // Only the prefix is checked, so any file whose name starts with the bundle name
                // matches, not only .properties files.
                return f.getName().startsWith(Globals.getTextBundleName());
            }
        });
        if (files == null || files.length == 0)
        {
            System.err.println(appName + " contains no " + 
            		           Globals.getTextBundleName() + 
            		           " resource files.");
            System.exit(1);
        }
        
        PrintWriter writer = null;
        try
        {
            writer = new PrintWriter(new FileWriter(result));
        }
        catch (IOException ioe)
        {
            System.err.println(appName + " got IOException opening \"" + 
            		           result.getPath() + "\".");
            System.err.println(ioe.getMessage());
            // exit never returns, so writer is non-null after this block.
            System.exit(1);
        }
        // The extra character skips the separator after the bundle name; for a bundle named B,
        // "B_fr_CA.properties" leaves tmp as "fr_CA.properties" and prints "fr_CA".
        int headerLength = Globals.getTextBundleName().length() + 1;
        int suffixLength = ".properties".length();
        for (File file : files)
        {
            final String tmp = file.getName().substring(headerLength);
            // The last eleven characters are cut whether or not they spell ".properties". Names
            // that are too short are skipped: "B.properties" leaves "properties", which has 10
            // characters, so the base bundle writes no line.
            if (tmp.length() > suffixLength)
                writer.println(tmp.substring(0, tmp.length() - suffixLength));
        }
        
        writer.close();
    }

    private BuildLocaleList()
    {
        
    }
}
