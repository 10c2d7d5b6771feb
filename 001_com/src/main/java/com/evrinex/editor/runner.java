/*
 * Runs one workflow file from the command line. main first rewrites the greenbox.home property to
 * its canonical path, then applies a locale saved in the user preferences of the editor class's
 * package. After that it checks the argument and the file, loads the file with Workflow.load and
 * runs it. Canonicalization failures are only logged, while argument, file and load failures print
 * a message and exit with status 1.
 */
package com.evrinex.editor;

import com.evrinex.actions.Workflow;
import com.evrinex.util.Debug;
import com.evrinex.util.Globals;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.prefs.Preferences;

/**
 * Runs a workflow file from the command line.
 */
public class runner {
    /**
     *
     * @param args String array whose first element is the workflow file.
     */
    public static void main(String[] args) {
        Globals.setMainClass(runner.class);
        String home = System.getProperty("greenbox.home");
        if ( home != null && home.length() > 0 ) {
            File path = new File(home);
            try {
                // On IOException the property keeps its original, uncanonicalized value.
                System.setProperty("greenbox.home", path.getCanonicalPath());
            } catch (IOException ioe) {
                Debug.debug.warning("Failed to canonicalize \"" + home + "\".");
                Debug.debug.info(ioe.toString());
            }
        }
        // Set the locale
        Preferences prefs = Preferences.userNodeForPackage(editor.class);
        if ( prefs != null ) {
            // Ask for the locale setting
            String localeStr = prefs.get("locale", null);
            if ( localeStr != null ) {
                // "en_US" gives two parts and so Locale("en", "US"), and "en_US_X" gives three;
                // four or more parts leave locale null, so the global locale is not changed.
                String[] localeComponents = localeStr.split("_");
                Locale locale = null;
                switch ( localeComponents.length ) {
                    case 1:
                        locale = new Locale(localeComponents[0]);
                        break;
                    case 2:
                        locale = new Locale(localeComponents[0], localeComponents[1]);
                        break;
                    case 3:
                        locale = new Locale(localeComponents[0], localeComponents[1], localeComponents[2]);
                        break;
                }
                if ( locale != null ) Globals.setLocale(locale);
            }
        }

        // A missing argument, or a missing or unreadable file below, exits with status 1.
        if ( args.length == 0 ) {
            System.out.println("Usage: runner <workflowfile>");
            System.exit(1);
        }

        File wfFile = new File(args[0]);

        if ( !wfFile.exists() ) {
            System.out.println("\"" + args[0] + "\" does not exist.");
            System.exit(1);
        }

        if ( !wfFile.canRead() ) {
            System.out.println("\"" + args[0] + "\" cannot be read.");
            System.exit(1);
        }

        Workflow wf = null;
        try {
            wf = Workflow.load(wfFile);
        } catch (IOException ioe) {
            System.out.println(ioe.toString());
            System.exit(1);
        }
        // This is checked separately because load can return null without throwing.
        if ( wf == null ) {
            System.out.println("Failed to load \"" + args[0] + "\".");
            System.exit(1);
        }

        wf.run(false);
    }

    /**
     * The private constructor means only the static main is used.
     */
    private runner() {}
}
