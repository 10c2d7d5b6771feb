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
   To make life easier on the user, use a set logging location and file name to
   facilitate helping them find what they need for a possible bug report.
   Also, some edge case logging when the user can't help out.
 */
public class Log {
    /** The logger used by the whole editor. */
    public static Logger log = null;
    
    /** The logging directory. */
    public static File logDir = null;
    
    /** The property name for the log file name. */
    private static final String LOG_PROPERTY_NAME = "greenbox.logname";
    
    /** The default logger name. */
    private static final String DEFAULT_LOG = "com.evrinex.editor";
    
    // *****************************************************************
    /** Set up a default logging configuration. */
    static {
        // Runs on first use of Log, so setMainClass must be called before then for the main class
        // name to be used.
        String logname = Globals.getMainClass() == null ?
            Properties.get(LOG_PROPERTY_NAME, DEFAULT_LOG) :
            Globals.getMainClass().getName();
        log = Logger.getLogger(logname);
        try {
	    // "%t" is the FileHandler pattern for the system temp directory. It is the fallback when
	    // no usable log directory is found.
	    String root = "%t";
	    if(Globals.isMacOSX()) {
		String userHome = System.getProperty("user.home");
		logDir = new File(userHome, "Library/Logs/Autodesk/BlueBox");
		if(!logDir.exists()) logDir.mkdirs();
		if(logDir.exists() && logDir.canRead() && logDir.canWrite()) {
		    root = logDir.getPath();
		}
		} else if(Globals.isWindows()) {
		logDir = FileSupport.getBlueBoxLocation();
		if(logDir.exists() && logDir.canRead() && logDir.canWrite()) root = logDir.getPath();
	    }
            // Up to 7 files of 500000 bytes each, appended to. With no %g in the pattern,
            // FileHandler adds the generation number after ".log".
            Handler handler = new FileHandler(root + '/' + logname + ".log", 500000, 7, true);
            handler.setFormatter(new SimpleFormatter());
            log.addHandler(handler);
            // Records go only to the file, not also to the parent console handlers.
            log.setUseParentHandlers(false);
            log.setLevel(Level.ALL);
            log.info(Version.getCopyright());
            log.info("Cut #: " + Properties.get("greenbox.cut"));
            DateFormat format = DateFormat.getDateTimeInstance();
            log.info("Starting at " + format.format(Calendar.getInstance().getTime()));
        } catch(IOException ioe) {
            // On failure the logger still exists, just with no file handler.
            Debug.debug.severe("Failed to open log file.");
        }
    }

    // *****************************************************************
    /** Get the logging directory. */
    public static File getLogDirectory() { return logDir; }

    // *****************************************************************
    /** Make this impossible to create. */
    private Log() { }
};
