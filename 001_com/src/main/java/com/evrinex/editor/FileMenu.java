/*
 * Builds the File menu for one UserWindow and carries out its commands: new window, open, open
 * example, save, save as, adding and removing extension files, preferences, locale, and a quit
 * path that depends on the platform. Opening and saving convert between the window's options and
 * workflow panels and a Workflow, which is stored as pretty-printed XML with a leading comment.
 * Each successful load or save calls undo.mark, and an Undo listener enables or disables Save. The
 * workflowFile field is shared by the open handlers, save and both file dialogs. Folders come from
 * a per-user Preferences entry, and on Mac OS X an AWT FileDialog takes the place of the Swing
 * chooser.
 */
package com.evrinex.editor;

import com.evrinex.actions.NodeFactory;
import com.evrinex.actions.Workflow;
import com.evrinex.osx.OSX;
import com.evrinex.ui.ConfirmationDialog;
import com.evrinex.ui.Status;
import com.evrinex.undo.Undo;
import com.evrinex.undo.UndoChangeEvent;
import com.evrinex.undo.UndoChangeListener;
import com.evrinex.util.Debug;
import com.evrinex.util.FileSupport;
import com.evrinex.util.Globals;
import com.evrinex.util.Properties;
import com.evrinex.util.Text;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/*
 * The File menu is a convenience for saving and opening workflows, previously
 * saved as xml.
 *
*/
class FileMenu extends Menu
{
    /**
     * Suffixes accepted by the workflow dialogs. Element 0 is also appended by save and is part of
     * DEFAULT_NAME, so it must stay lower case, because names are lower-cased before they are
     * compared.
     */
    private final static String [] WORKFLOW_SUFFIX = {
	".wf"
    };

    private final static String CANCEL = "cancel";
    private final static String XML = "xml";
    /**
     * Preferences key holding the folder a workflow was last opened from or saved to.
     */
    private final static String WORKFLOWDIR = "UserWorkflowDirectory";
    /**
     * These two fields are not final because the static listener below rebuilds both names when
     * the text resources change. DEFAULT_NAME is always the root plus the first suffix.
     */
    private static String DEFAULT_ROOT = Text.get("defaultName");
    private static String DEFAULT_NAME = DEFAULT_ROOT+WORKFLOW_SUFFIX[0];

    // Refresh the default workflow name whenever the text resources change.
    static {
	Text.addTextChangeListener(new Text.TextChangeListener() {
		public void textChanged() {
		    DEFAULT_ROOT = Text.get("defaultName");
		    DEFAULT_NAME = FileMenu.DEFAULT_ROOT + FileMenu.WORKFLOW_SUFFIX[0];
		}
	    });
    }
    static String getDefaultName()
    {
	return DEFAULT_NAME;
    }

    static String getDefaultRootName()
    {
	return DEFAULT_ROOT;
    }

    /**
     * Sets only the menu name and adds no items.
     */
    private FileMenu()
    {
	super("file");
    }

    /**
     * File the window's workflow was last loaded from or saved to. While it is null, Save behaves
     * like Save As and the save dialogs preselect DEFAULT_NAME.
     */
    private File workflowFile = null;

    /**
     * Adds the items in display order. Every listener captures this window and its Undo, so the
     * menu serves exactly one window.
     */
    FileMenu(final UserWindow window, final Undo undo)
    {
	super("file");
	JMenuItem menuItem = new MenuItem("new");

	menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, UserWindow.getMaskKey()));
	add(menuItem);
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e)
		{
		    // Opens a separate UserWindow; this window's workflow and its workflowFile are left as
		    // they are.
		    new UserWindow();
		}
	    });

	menuItem = new MenuItem("open");

	menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, UserWindow.getMaskKey()));
	add(menuItem);
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e)
		{
		    Preferences prefs = Preferences.userNodeForPackage(editor.class);
		    File dir = null;

		    if (null != prefs)
		    {
			// Falls back to the user's home directory when no folder has been stored yet.
			dir = new File(prefs.get(WORKFLOWDIR,System.getProperty("user.home")));
		    }
		    // Returns null on cancel; openWorkflow then returns false, so neither the title nor
		    // the preferences change.
		    File file = showFileDialog(dir, true, null, WORKFLOW_SUFFIX, window);
		    
		    // The window takes the file as its own only when it loaded.
		    if (openWorkflow(file, window.getOptionsPanel(),
				     window.getWorkflowPanel(), undo))
		    {
			if (null != prefs)
			{
			    // Remembers the folder for the next open or save dialog.
			    prefs.put(WORKFLOWDIR,file.getParentFile().getPath());
			}
			workflowFile = file;
			window.setTitle(file.getName());
		    }
		}
	    });
	menuItem = new MenuItem("open_example");
	add(menuItem);
	// Shift plus the platform menu key plus O.
	menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.SHIFT_MASK+UserWindow.getMaskKey()));
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e)
		{
		    String home = Properties.get("greenbox.home");
		    // Starts in the examples/workflows folder under the path held by that property. Unlike
		    // a normal open, the folder is not stored in the preferences.
		    File file = showFileDialog(new File(home+"/examples/workflows"), true, null, WORKFLOW_SUFFIX, window);
		    
		    if (openWorkflow(file, window.getOptionsPanel(),
				     window.getWorkflowPanel(), undo))
		    {
			workflowFile = file;
			window.setTitle(file.getName());
		    }
		}
	    });
	addSeparator();
	final JMenuItem saveItem = new MenuItem("save");

	saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, UserWindow.getMaskKey()));
	add(saveItem);
	// Starts disabled, so Save stays off until the undo history leaves its marked point.
	saveItem.setEnabled(false);
	saveItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e)
		{
		    save(false, window, undo);
		}
	    });
	// Keeps Save in step with the undo history: returning to the marked state disables it, and
	// leaving that state enables it.
	undo.addUndoChangeListener(new UndoChangeListener() {
		public void markVisited(UndoChangeEvent e)
		{
		    saveItem.setEnabled(false);
		}
		public void markLeft(UndoChangeEvent e)
		{
		    saveItem.setEnabled(true);
		}
	    });
	menuItem = new MenuItem("save_as");

	menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.SHIFT_MASK+UserWindow.getMaskKey()));
	add(menuItem);
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e)
		{
		    save(true, window, undo);
		}
	    });
	addSeparator();
	menuItem = new MenuItem("addExtension");
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e)
		{
		    showAddExtensionDialog(window);
		}
	    });
	add(menuItem);
	menuItem = new MenuItem("removeExtension");
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e)
		{
		    showRemoveExtensionDialog(window);
		}
	    });
	add(menuItem);
	addSeparator();
	// On Mac OS X the item is labelled preferences and gets Command-comma; on other platforms it
	// is labelled options and has no shortcut.
	if (Globals.isMacOSX())
	{
	    menuItem = new MenuItem("preferences");
	    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, InputEvent.META_MASK));
	}
	else
	{
	    menuItem = new MenuItem("options");
	}
	add(menuItem);
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e)
		{
		    showPreferencesDialog(window, undo);
		}
	    });

	menuItem = new MenuItem("locale");
	add(menuItem);
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e)
		{
		    showLocaleDialog(window);
		}
	    });

	// Only Windows gets an Exit item here. Mac OS X quits through the handler below, and other
	// platforms get neither from this menu.
	if (Globals.isWindows())
	{
	    addSeparator();
	    menuItem = new MenuItem("exit");
	    add(menuItem);
	    menuItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e)
		    {
			if (confirmedQuit(window))
			{
			    window.shutdown();
			}
		    }
		});
	}
	else if (Globals.isMacOSX())
	{
	    // On Mac OS X quitting goes through the application menu's quit handler.
	    OSX.installQuitHandler(new OSX.BooleanCallBack() {
		public boolean run() {
		    // The boolean goes back to the quit handler, and cleanup runs only when the user
		    // confirmed.
		    boolean quitting = confirmedQuit(window);

		    if (quitting)
		    {
			window.cleanup();
		    }
		    return quitting;
		}
	    });
	}
    }

    private void showLocaleDialog(UserWindow window)
    {
	LocaleDialog dialog = new LocaleDialog(window);
	dialog.setVisible(true);
    }

    /**
     * Returns true at once when no window has unsaved changes. Otherwise it shows a dialog with
     * exit and cancel buttons, restores and saves its size under the unsaved_changes key, and
     * returns the user's choice.
     */
    private boolean confirmedQuit(UserWindow window)
    {
	if (UserWindow.anyUnsavedChanges())
	{
	    ConfirmationDialog cd = new ConfirmationDialog(window, Text.get("unsaved_changes"), Text.get("exit"), Text.get(CANCEL));
	    cd.retrieveSize("unsaved_changes", 300, 150);
	    cd.setAlwaysOnTop(true);
	    cd.setVisible(true);
	    cd.saveSize("unsaved_changes");
	    return cd.getChoice();
	}
	return true;
    }

    private void showPreferencesDialog(UserWindow window, final Undo undo)
    {
	PreferencesDialog dialog = new PreferencesDialog(window);
	// Undo is switched off from before setVisible until setVisible returns, then switched back on.
	undo.enable(false);
	dialog.setVisible(true);
	undo.enable(true);
    }

    /**
     * Asks for a file when saveas is set or no file is known yet; otherwise it reuses
     * workflowFile. Cancelling the dialog returns before the title, the field or the preferences
     * change.
     */
    private void save(boolean saveas, UserWindow window, final Undo undo)
    {
	final Preferences prefs = Preferences.userNodeForPackage(editor.class);
	File file = null;

	if (saveas || workflowFile == null)
	{
	    File dir = null;

	    if (null != prefs)
	    {
		dir = new File(prefs.get(WORKFLOWDIR,System.getProperty("user.home")));
	    }
	    file = showFileDialog(dir, false, null, WORKFLOW_SUFFIX, window);
	    if (null == file)
	    {
		return;
	    }
	    // Putting the suffix on in case the dialog doesn't.
	    String name = file.getName();
	    // The comparison uses the application locale, so "Plan.WF" keeps its name, while "plan"
	    // becomes "plan.wf".
	    String lName= name.toLowerCase(Globals.getLocale());

	    if (! lName.endsWith(WORKFLOW_SUFFIX[0]))
	    {
		name = name + WORKFLOW_SUFFIX[0];
	    }
	    file = new File(file.getParentFile(), name);
	}
	else
	{
	    file = workflowFile;
	}
	window.setTitle(file.getName());
	    
	saveWorkflow(file, window.getOptionsPanel(), window.getWorkflowPanel(), undo);
	workflowFile = file;
	if (null != prefs)
	{
	    prefs.put(WORKFLOWDIR,file.getParentFile().getPath());
	}
    }

    /**
     * Builds a Workflow from the trigger and the actions, sets its stdout and stderr names, and
     * makes its state the document root, with a comment inserted before it at index 0. On success
     * undo.mark runs. On an IOException a status message is shown, the exception message is
     * printed, and the undo mark stays where it was.
     */
    private void saveWorkflow(File file, OptionsPanel optionsPanel, CodeBlock workflowPanel, Undo undo)
    {
	if (null != file)
        {
	    Workflow workflow = new Workflow(optionsPanel.getTrigger(),
					     workflowPanel.getActions());
	    workflow.setOutputFile(optionsPanel.getStdoutName());
	    workflow.setErrorFile(optionsPanel.getStderrName());
	    Document doc = new Document(workflow.getState());
	    doc.addContent(0,
			   new Comment(Text.get("hands_off")));

	    try
	    {
		FileOutputStream os = new FileOutputStream(file);
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
		outputter.output(doc, os);
		os.close();
		undo.mark();
	    }
	    catch(IOException ioe)
	    {
		Status.update(Text.get("save_failure"));
		System.out.println(ioe.getMessage());
	    }
	}
    }

    /** Returns whether the file was loaded into the window. */
    private boolean openWorkflow(File file, OptionsPanel optionsPanel, CodeBlock workflowPanel, Undo undo)
    {
	if (null != file)
	{
	    try
	    {
		// A null result counts as a failed load and shows no message. An IOException shows the
		// load_failure status instead.
		Workflow workflow = Workflow.load(file);

		if (null != workflow)
		{
		    openWorkflow(workflow, optionsPanel, workflowPanel, undo);
		    return true;
		}
	    }
	    catch(IOException ioe)
	    {
		Status.update(Text.get("load_failure"));
	    }
	}
	return false;
    }
    
    private void openWorkflow(Workflow workflow, OptionsPanel optionsPanel, CodeBlock workflowPanel, Undo undo)
    {
	// Copies the loaded workflow into the panels before the undo history is reset.
	workflowPanel.setActions(workflow.getActions());
	optionsPanel.setTrigger(workflow.getTrigger());
	optionsPanel.setStdoutName(workflow.getOutputFile());
	optionsPanel.setStderrName(workflow.getErrorFile());
	// Clearing first drops the history of the previous workflow, so the mark that follows lands on
	// the freshly loaded state.
	undo.clear();
	undo.mark();
    }

    /**
     * On Mac OS X this uses the AWT FileDialog, which has no use for text. Other platforms use
     * JFileChooser. Both return null on cancel.
     */
    private File showFileDialog(File dir, boolean open, String text, String [] suffixes, UserWindow window)
    {
	if (Globals.isMacOSX())
	{
	    return showFileDialog(dir, suffixes, open, window);
	}
	return showJFileChooser(dir, suffixes, open, text);
    }

    private File showJFileChooser(File dir, final String [] suffixes, final boolean open, String text)
    {
	JFileChooser chooser = new JFileChooser();
	int retVal;

	chooser.setLocale(Globals.getLocale());
	if (null != dir)
        {
	    chooser.setCurrentDirectory(dir);
        }
	// Only the suffix filter is offered. Directories always pass it so the user can move between
	// folders.
	chooser.setAcceptAllFileFilterUsed(false);
	chooser.setFileFilter(new FileFilter() {
	    public boolean accept(File f)
	    {
		if (f.isDirectory())
		{
		    return true;
		}

		String lowerName = f.getName().toLowerCase(Globals.getLocale());

		for (String suffix : suffixes)
		{
		    if (lowerName.endsWith(suffix))
		    {
			return true;
		    }
		}
		return false;
	    }
	    public String getDescription()
		{
		    return Text.get("workflow_desc");
		}
	    });

	// A null text picks the standard open or save dialog. Otherwise text labels the approve
	// button, as the extension dialogs do with add and remove.
	if (null == text)
	{
	    if (open)
	    {
		retVal = chooser.showOpenDialog(null);
	    }
	    else
	    {
		// Save dialogs preselect the current file, or DEFAULT_NAME when there is none.
		if (workflowFile == null)
		{
		    chooser.setSelectedFile(new File(DEFAULT_NAME));
		}
		else
		{
		    chooser.setSelectedFile(workflowFile);
		}
		retVal = chooser.showSaveDialog(null);
	    }
	}
	else
	{
	    retVal = chooser.showDialog(null, text);
	}
	if (JFileChooser.APPROVE_OPTION == retVal)
        {
	    // An approved directory is treated like a cancel, so callers receive only files or null.
	    if (! chooser.getSelectedFile().isDirectory())
	    {
		return chooser.getSelectedFile();
	    }
	}
	return null;
    }

    private File showFileDialog(File dir, final String [] suffixes, final boolean open, UserWindow window)
    {
	// The title is null, and the open flag chooses LOAD or SAVE mode.
	FileDialog dialog = new FileDialog(window, null, open ? FileDialog.LOAD : FileDialog.SAVE);

	dialog.setLocale(Globals.getLocale());

	if (null != dir)
        {
	    dialog.setDirectory(dir.getPath());
        }
	if (! open)
	{
	    if (workflowFile == null)
	    {
		dialog.setFile(DEFAULT_NAME);
	    }
	    else
	    {
		dialog.setFile(workflowFile.getName());
	    }
	}
	dialog.setFilenameFilter(new FilenameFilter() {
	    public boolean accept(File dir, String name)
	    {
		// Hides every name when the folder cannot be read, and in save mode also when the folder
		// cannot be written.
		if (null == dir || null == name || !dir.canRead() || (!open && !dir.canWrite()))
		{
		    return false;
		}

		String lowerName = name.toLowerCase(Globals.getLocale());
		
		for (String suffix : suffixes)
		{
		    if (lowerName.endsWith(suffix))
		    {
			return true;
		    }
		}
		return false;
	    }
	});
	dialog.setVisible(true);

	// getFile is null on cancel. Otherwise the name is joined to the chosen directory.
	String filename = dialog.getFile();

	if (null == filename)
	{
	    return null;
	}
	return new File(dialog.getDirectory(), filename);
    }

    // Method finds the directory to which extensions are copied and
    // invokes file dialogs as necessary
    private void showAddExtensionDialog(UserWindow window)
    {
	// Opens in the dialog's default folder and filters for .jar and .xml files.
	File srcFile = showFileDialog(null, true, Text.get("add"), new String [] { ".jar", ".xml" }, window);

	if (null == srcFile)
	{
	    return;
	}

	File dstDir = null;
	// The test is against "xml" without the dot. For example, "tools.xml" goes to the xml folder,
	// while "tools.jar" goes to lib.
	if (srcFile.getName().toLowerCase(Globals.getLocale()).endsWith("xml"))
	{
	    dstDir = new File(FileSupport.getBlueBoxLocation(), "xml");
	}
	else
	{
	    dstDir = new File(FileSupport.getBlueBoxLocation(), "lib");
	}
	if (!dstDir.exists())
	{
	    // mkdir creates only the last folder level, so this fails when the extension location
	    // itself does not exist.
	    if (!dstDir.mkdir())
	    {
		ConfirmationDialog cd = new ConfirmationDialog(window,
							       "QRS: Cannot create the destination directory.", null, Text.get(CANCEL));
		cd.retrieveSize("add_extension.cannot_create", 300, 150);
		cd.setAlwaysOnTop(true);
		cd.setVisible(true);
		cd.saveSize("add_extension.cannot_create");
		return;
	    }
	}
	if (!dstDir.canWrite())
	{
	    ConfirmationDialog cd = new ConfirmationDialog(window, "QRS: Cannot write into the destination directory.", null, Text.get(CANCEL));
	    cd.retrieveSize("add_extension.cannot_write", 300, 150);
	    cd.setAlwaysOnTop(true);
	    cd.setVisible(true);
	    cd.saveSize("add_extension.cannot_write");
	    return;
	}
	File dstFile = new File(dstDir, srcFile.getName());

	// The user can cancel before anything is written.
	if (dstFile.exists())
	{
	    ConfirmationDialog cd = new ConfirmationDialog(window, "QRS: You have already added a file called \""+srcFile.getName()+"\". Do you wish to overwrite it?", Text.get("overwrite"), Text.get(CANCEL));
	    cd.retrieveSize("add_extension.already_exists", 300, 150);
	    cd.setAlwaysOnTop(true);
	    cd.setVisible(true);
	    cd.saveSize("add_extension.already_exists");
	    if (! cd.getChoice())
	    {
		return;
	    }
	}
	// When the existing file is not writable it is deleted first. The error dialog appears only
	// when that delete also fails.
	if (dstFile.exists() && !dstFile.canWrite() && !dstFile.delete())
	{
	    ConfirmationDialog cd = new ConfirmationDialog(window, "QRS: \""+srcFile.getName()+"\" cannot be overwritten . Please delete it and try again.", Text.get("overwrite"), Text.get(CANCEL));
	    cd.retrieveSize("add_extension.delete_it", 300, 150);
	    cd.setAlwaysOnTop(true);
	    cd.setVisible(true);
	    cd.saveSize("add_extension.delete_it");
	    return;
	}
	// copied stays 0 if opening or copying throws, so any exception or short transfer leads to the
	// copy-failed dialog. For example, a 4096-byte jar must report 4096 bytes transferred from
	// position 0.
	long size = srcFile.length();
	long copied = 0;
	try (FileInputStream fis = new FileInputStream(srcFile);
	     FileOutputStream fos = new FileOutputStream(dstFile))
	{
	    FileChannel ic = fis.getChannel();
	    FileChannel oc = fos.getChannel();

	    copied = ic.transferTo(0,size,oc);
	    fos.close();
	    fis.close();
	}
	catch(IOException ioe)
	{
	    Debug.debug.warning("FileMenu.showAddDialog() cannot copy file.");
	    Debug.debug.info(ioe.getMessage());
	}
	if (size != copied)
	{
	    ConfirmationDialog cd = new ConfirmationDialog(window, "QRS: Failed to copy the file.", null, Text.get(CANCEL));
	    cd.retrieveSize("add_extension.copy_failed", 300, 150);
	    cd.setAlwaysOnTop(true);
	    cd.setVisible(true);
	    cd.saveSize("add_extension.copy_failed");
	    return;
	}
	// Runs only after a complete copy.
	NodeFactory.rebuild();
    }

    private void showRemoveExtensionDialog(UserWindow window)
    {
	// Opens in the extension location. The chosen file must sit directly in its xml or lib
	// subfolder, and the parent folder is compared with File.equals.
	File srcFile = showFileDialog(FileSupport.getBlueBoxLocation(), true, Text.get("remove"), new String [] { ".jar", ".xml" }, window);

	if (null == srcFile)
	{
	    return;
	}

	File dstDir = null;

	if (srcFile.getName().toLowerCase(Globals.getLocale()).endsWith("xml"))
	{
	    dstDir = new File(FileSupport.getBlueBoxLocation(), "xml");
	}
	else
	{
	    dstDir = new File(FileSupport.getBlueBoxLocation(), "lib");
	}
	// For example, <location>/lib/a.jar passes, while <location>/lib/sub/a.jar or a jar chosen
	// anywhere else is refused without being deleted.
	if (!srcFile.getParentFile().equals(dstDir))
	{
	    ConfirmationDialog cd = new ConfirmationDialog(window, "QRS: \""+srcFile.getPath()+"\" is not in the proper location for an extension. It will not be removed.", Text.get("ok"), null);
	    cd.retrieveSize("remove_extension.wrong_location", 300, 150);
	    cd.setAlwaysOnTop(true);
	    cd.setVisible(true);
	    cd.saveSize("remove_extension.wrong_location");
	    return;
	}
	if (!srcFile.delete())
	{
	    ConfirmationDialog cd = new ConfirmationDialog(window, "QRS: Failed to delete \""+srcFile.getPath()+"\". Please check permissions and try again.", Text.get("ok"), null);
	    cd.retrieveSize("remove_extension.delete_failed", 300, 150);
	    cd.setAlwaysOnTop(true);
	    cd.setVisible(true);
	    cd.saveSize("remove_extension.delete_failed");
	    return;
	}
	// Runs only after a successful delete.
	NodeFactory.rebuild();
    }
}
