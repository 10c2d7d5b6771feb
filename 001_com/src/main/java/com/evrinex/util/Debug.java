package com.evrinex.util;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Debug is a singleton class that may be accessed for debugging information.
 * <p>
 * Debug prepares a debugging log, with a limit of 500,000 bytes and 
 * a limit of 7 files. The prefix of the file is the main class name, 
 * or the "greenbox.debug.logname" property if the main class is unknown.
 * <p>
 *
 */
public class Debug
{
    public static Logger debug = null;
    private static boolean debugging = false;
    private static final String DEBUG_PROPERTY_NAME = "greenbox.debug";
    private static final String DEBUG_PROPERTY_FILENAME = "greenbox.debug.logname";
    private static final String DEFAULT_FILE = "com.evrinex.editor.debug";

    static
    {
        long start = System.currentTimeMillis();

        // Defaults to "false". Any value other than "true" (case ignored) leaves debugging off.
        String greenbox_debug = Properties.get(DEBUG_PROPERTY_NAME, Boolean.toString(debugging));
        debugging = Boolean.parseBoolean(greenbox_debug);

        // The logger name is the main class name, or the property or default when no main class is
        // known, followed by "Debug".
        String filename = Globals.getMainClass() == null ?
                                Properties.get(DEBUG_PROPERTY_FILENAME, DEFAULT_FILE) :
                                Globals.getMainClass().getName();

        // Now, state the logging object.
        debug = Logger.getLogger(filename + "Debug");

        if (debugging)
        {
            try
            {
                // Using the convention '%t' will write the log file 
                // to the temp directory.
                String filesLocation     = "%t";
                File   maybe_logLocation = Log.getLogDirectory();
                if (  maybe_logLocation != null
                   && (Globals.isMacOSX() || Globals.isWindows()) // Don't bother on the other platforms.
                   )
                {
                    // If it exists, we will use it explicitly.
                    filesLocation = maybe_logLocation.getPath();
                }

                // "%t" expands to the system temp directory. The log directory replaces it only on
                // Mac OS X and Windows. Output rotates over 7 files of up to 500000 bytes each and
                // appends to existing files.
                Handler fh = new FileHandler(filesLocation + '/' + filename + ".debug", 500000, 7, true);
                fh.setFormatter(new SimpleFormatter());
                debug.addHandler(fh);
                // This keeps records out of the parent handlers, such as the root console handler.
                debug.setUseParentHandlers(false);

                debug.info(Version.getCopyright());
                debug.info("Cut # " + Properties.get("greenbox.cut"));

                DateFormat dateformat = DateFormat.getDateTimeInstance();
                debug.info("Starting at " + dateformat.format(Calendar.getInstance().getTime()) +
                             "\ngreenbox.home = " + System.getProperty("greenbox.home"));
            }
            catch (IOException ioe)
            {
                System.out.println("Failed to open debug log file.");
            }
        }
        else
        {
            // Turn off logging if we're not debugging.
            debug.setLevel(Level.OFF);
            debug.setUseParentHandlers(false);
        }

        // When debugging is off, the level is OFF and this message is dropped.
        debug.info("Debug.java startup (ms): " + (System.currentTimeMillis() - start));
    }

    /**
     *
     * @return true if debug is turned on
     */
    public static boolean debugging()
    {
        return debugging;
    }
	
    private Debug()
    {
    }
}
