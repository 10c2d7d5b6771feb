/*
 * Command-line tool that compiles the Python sources under a directory with an embedded Jython
 * interpreter. main checks the argument and sets the interpreter's home and cache directory. It
 * then passes one shared interpreter to compileDirectory, which runs the standard compileall
 * module on the directory and recurses into each subdirectory.
 */
package com.evrinex.support;

import java.io.File;
import java.io.FileFilter;
import java.util.Properties;

import org.python.util.PythonInterpreter;

public class CompileJython
{
    public static void main(String[] args)
    {
    	// Errors print a message and return normally, so the process still exits with status 0.
    	if (args.length != 1)
    	{
    		System.err.println("Usage: CompileJython <jythondir>");
    		return;
    	}

    	final File jythonDir = new File(args[0]);
    	if (!jythonDir.exists())
    	{
    		System.err.println("CompileJython: \"" + args[0] + 
                               "\" does not exist.");
    		return;
    	}
    	
    	if (!jythonDir.isDirectory())
    	{
    		System.err.println("CompileJython: \"" + args[0] +
    				           "\" is not a directory.");
    		return;
    	}

        Properties props = new Properties();
        props.setProperty("python.home", jythonDir.getPath());
        props.setProperty("python.cachedir", System.getProperty("java.io.tmpdir"));
        // Initialization must happen before the interpreter is created; the cache goes to the
        // system temp directory and the interpreter's argument list is a single empty string.
        PythonInterpreter.initialize(System.getProperties(), props, new String[] { "" });
        final PythonInterpreter interp = new PythonInterpreter();
        compileDirectory(jythonDir, interp);
    }

    /**
     * Backslashes become forward slashes so Windows paths are not read as escape sequences inside
     * the Python string; otherwise the "\t" in C:\tmp would become a tab.
     */
    private static void compileDirectory(File dir, PythonInterpreter interp)
    {
        // quotes in the path are escaped so they cannot end the Python string literal
        interp.exec(
            "import compileall\n" + 
            "compileall.compile_dir(\"" + 
            dir.getPath().replace('\\', '/').replace("\"", "\\\"") + 
            "\")\n");

        // Collects only the immediate subdirectories; the files in this directory are handled by
        // compile_dir above.
        File[] subDirs = dir.listFiles(new FileFilter()
        {
            public boolean accept(File f)
            {
                return f.isDirectory();
            }
        });

        for (File subDir : subDirs)
            compileDirectory(subDir, interp);
    }

    private CompileJython()
    {
	    
    }
}
