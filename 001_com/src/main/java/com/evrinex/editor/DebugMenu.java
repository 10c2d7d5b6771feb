/*
 * Builds a Debug menu with two diagnostic items. One loads an XML file holding an action or
 * trigger and replaces that node through NodeInstanceFactory; the other prints the given Undo
 * object's stack. The loader remembers its last directory in per-package user preferences. After a
 * successful replacement it asks every open user window to rebuild; on failure it shows a status
 * message instead.
 */
package com.evrinex.editor;

import com.evrinex.actions.NodeInstanceFactory;
import com.evrinex.ui.Status;
import com.evrinex.undo.Undo;
import com.evrinex.util.Globals;
import com.evrinex.util.Text;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.filechooser.FileFilter;

/**
 * Debug menu for diagnostic purposes.
 *
 */
@SuppressWarnings("serial")
class DebugMenu extends JMenu {


	DebugMenu(final UserWindow window, final Undo undo) {
		super("Debug");

		JMenuItem menuItem = new JMenuItem("Load Action or Trigger...");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				loadActionOrTrigger(window);
			}
		});
		add(menuItem);

		menuItem = new JMenuItem("Print Undo Stack");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				undo.printUndoStack();
			}
		});
		add(menuItem);
	}


	/**
	 * Preference key under which the loader's last directory is stored between uses.
	 */
	private static final String ACTIONDIR = "DebugUserActionDirectory";


	/**
	 * Reads a XML file containing an action or trigger.
	 * 
	 * @param window The window the menu belongs to.
	 *  
	 */
	private static void loadActionOrTrigger(final UserWindow window) {
		final JFileChooser chooser = new JFileChooser();
		final Preferences prefs = Preferences.userNodeForPackage(DebugMenu.class);
		if (prefs != null) {
			// With nothing stored yet, the chooser starts in the user's home directory.
			chooser.setCurrentDirectory(new File(prefs.get(ACTIONDIR, System.getProperty("user.home"))));
		}
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(final File f) {
				// Directories must pass so the user can browse into them. The name is lower-cased
				// with the application locale, so an upper-case XML extension also matches.
				return(f.isDirectory() || f.getName().toLowerCase(Globals.getLocale()).endsWith(".xml"));
			}
			@Override
			public String getDescription() {
				return(Text.get("file_desc"));
			}
		});

		final int retVal = chooser.showOpenDialog(null);
		// Cancelling, an error or choosing a directory ends the load before the directory is
		// remembered or anything is replaced.
		if (retVal != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile().isDirectory()) return;

		if (prefs != null) prefs.put(ACTIONDIR, chooser.getCurrentDirectory().getPath());

		// Nothing is rebuilt unless the replacement reports success.
		if (!NodeInstanceFactory.replaceNode(chooser.getSelectedFile())) {
			Status.update(Text.get("load_failure"));
			return;
		}
		// Every open window may hold instances of the replaced node.
		for (UserWindow open : UserWindow.getUserWindows()) open.debugRebuild();
	}


	/**
	 * Default constructor; deliberately private.
	 */
	@SuppressWarnings("unused")
	private DebugMenu() { super("Debug"); }
}
