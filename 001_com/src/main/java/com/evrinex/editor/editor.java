/*
 * Program entry point for the workflow editor. Before any window opens, it records the main class
 * and replaces the greenbox.home system property with its canonical path. It then applies a locale
 * saved in user preferences and picks a look and feel. After that it hands control to
 * OpenUserWindow.start. Failures in canonicalizing the path or setting the look and feel are
 * logged, and startup continues.
 */
package com.evrinex.editor;

import com.evrinex.util.Debug;
import com.evrinex.util.Globals;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.UIManager;

public class editor
{
    public static void main(String[] args)
    {
        Globals.setMainClass(editor.class);

        String home = System.getProperty("greenbox.home");

        if (home != null && home.length() > 0)
        {
            File path = new File(home);

            try
            {
                // If canonicalizing fails, the property keeps its original value.
                System.setProperty("greenbox.home", path.getCanonicalPath());
            }
            catch (IOException ioe)
            {
                Debug.debug.warning("Failed to canonicalize \"" + home + "\".");
                Debug.debug.info(ioe.toString());
            }
        }

        Preferences prefs = Preferences.userNodeForPackage(editor.class);
        if (prefs != null)
        {
            String localeStr = prefs.get("locale", null);
            if (localeStr != null)
            {
                // The saved string is split on underscores into language, country and variant; for
                // example fr_CA gives language fr and country CA. A string with more than three
                // parts leaves the locale unchanged.
                String[] localeComponents = localeStr.split("_");
                Locale locale = null;
                switch (localeComponents.length)
                {
                    case 1:
                    {
                        locale = new Locale(localeComponents[0]);
                        break;
                    }
                    case 2:
                    {
                        locale = new Locale(localeComponents[0], localeComponents[1]);
                        break;
                    }
                    case 3:
                    {
                        locale = new Locale(localeComponents[0], localeComponents[1], localeComponents[2]);
                        break;
                    }
                }
                if (locale != null)
                {
                    Globals.setLocale(locale);
                }
            }
        }

        String title = "Workflow Editor";

        try
        {
            // Windows gets the system look and feel. Every other platform gets the Aqua look and
            // feel and a screen menu bar; where Aqua is unavailable, the exception is caught
            // below.
            if (Globals.isWindows())
            {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
            else
            {
                System.setProperty("apple.laf.useScreenMenuBar",
                                   "true");
                System.setProperty("com.apple.mrj.application.apple.menu.about.name",
                                   "Workflow Editor");
                UIManager.setLookAndFeel("apple.laf.AquaLookAndFeel");
            }
        }
        catch (Exception ex)
        {
            Debug.debug.severe("Exception thrown attempting to set look and feel.");
            Debug.debug.info(ex.getMessage());
        }

        OpenUserWindow.start();
    }

    /**
     * Private constructor; the class serves only as the entry point.
     */
    private editor()
    {
    }
}
