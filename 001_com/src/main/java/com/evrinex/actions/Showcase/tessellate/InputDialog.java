package com.evrinex.actions.Showcase.tessellate;

import com.evrinex.util.Globals;
import com.evrinex.util.Text;

import java.awt.FileDialog;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;

/** 
 * A basic text editor for previewing or editing input files (.j files).
 * Allows the user to then save the file with the changed parameters in
 * a different location.
 */
public class InputDialog extends JDialog {
  /**
   * A list of listeners that is notified when a file is saved.
   */
  private ArrayList<InputDialogListener> listeners = null;
  /**
   * Window name used for retrieving properties.
   */
  private static String NAME = "InputDialog";

	/**
	 * The string is taken as a file path.
	 */
	public InputDialog(String name) throws IOException {
		this(new File(name));
	}
  /**
   * Constructs a new text editor dialog window for previewing or editing
   * input files (.j).
   * @param src  The input file to be previewed.
	 * @throws IOException
	 */
	public InputDialog(File src) throws IOException {
    setTitle("Edit Tessellation Settings");
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	  
    // Create main panel
    final JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.Y_AXIS));
	  
		 // Read the contents of the file and add to the scrollpane
	  final StringBuffer buf = new StringBuffer();
    // The whole file is read before any UI is built, so a read failure throws out of the
    // constructor. Line endings become '\n', and a final newline is always added.
    BufferedReader in = new BufferedReader(new FileReader(src));
    String line;
    while ((line = in.readLine()) != null) {
      buf.append(line);
      buf.append('\n');
    }
    in.close();
    
    // Add the file to the main panel
    final JPanel textPanel = new JPanel();
    textPanel.setBorder(BorderFactory.createTitledBorder(src.getName()));
    // The editor is 20 rows by 40 columns.
    final JTextArea editor = new JTextArea(new String(buf), 20, 40);
    textPanel.add(editor);
    final JScrollPane sp = new JScrollPane(textPanel);
    mainPanel.add(sp);
    
    final JButton cancelButton = new JButton(Text.get("cancel", "CaNcEl"));
    final JButton saveButton = new JButton(Text.get("save_as", "SaVe As"));
    // Add Cancel and Save As buttons
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.X_AXIS));
    buttonPanel.add(cancelButton);
    buttonPanel.add(saveButton);
    mainPanel.add(buttonPanel);
    
    getContentPane().add(mainPanel);
    
    cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
        setVisible(false); 
        dispose();
      }
    });
    
    // Saves the input file as the user wants
    saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			  File dir;
			  // The folder offered for saving depends on the platform.
			  if (Globals.isMacOSX()) {
			    dir = new File(System.getProperty("user.home"), "tmp");
			  } else {
			    dir = new File(Globals.getShowcaseLocation(null, Globals.Showcase.USER), "TessellationSettings");
			  }
			  // The folder is created before the dialog opens so the dialog can start inside it.
			  if (!dir.exists()) dir.mkdirs();
				File file = showFileDialog(src.getName(), dir, Text.get("save", "SaVe")); 
			  if(file != null) {
			    // ".j" is added when missing, comparing case-insensitively: "foo" becomes "foo.j",
			    // while "foo.J" is kept.
			    if (!file.getName().toLowerCase(Globals.getLocale()).endsWith(".j")) {
            file = new File(file.getPath() + ".j");
          }

			    try {
		        // The user may type a path in a folder that does not exist yet.
		        if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
  			    BufferedWriter writer = new BufferedWriter(new FileWriter(file));
	          // Write the text to the file
	          writer.write(editor.getText());
	          writer.close();
	          // Notify listeners that a file was saved
	          fireFileSaved(file);
	          setVisible(false);
	          dispose();
			    }
	        catch(IOException ex) {
	          System.err.println("Failed to save file.");
	        }
			  }
			}
    });
    
    // Saved bounds are restored. The first time, the dialog opens at 0,0 with a size of 300 by
    // 200.
    Preferences prefs = Preferences.userNodeForPackage(InputDialog.class);
    if(prefs == null) {
      this.pack();
    }
    else {
      int x = prefs.getInt(NAME + ".x", 0);
      int y = prefs.getInt(NAME + ".y", 0);
      int width = prefs.getInt(NAME + ".width", 300);
      int height = prefs.getInt(NAME + ".height", 200);
      this.setBounds(x, y, width, height);
    }
    
    // Every move and resize is stored, so the next dialog opens where the last one was left.
    addComponentListener(new ComponentListener(){
      public void componentHidden(ComponentEvent e) {}
      public void componentShown(ComponentEvent e) {}
      
      public void componentResized(ComponentEvent e) {
        if(prefs != null) {
          Rectangle bounds = InputDialog.this.getBounds();
          prefs.putInt(NAME + ".width", bounds.width);
          prefs.putInt(NAME + ".height", bounds.height);
        }
      }
      
      public void componentMoved(ComponentEvent e) {
        if(prefs != null) {
          Rectangle bounds = InputDialog.this.getBounds();
          prefs.putInt(NAME + ".x", bounds.x);
          prefs.putInt(NAME + ".y", bounds.y);
        }
      }
    });
	}
	
  /**
   * Displays a file dialog and returns the select file.
   * Note: On Mac OS X, uses the native file dialog.
   * Otherwise, it uses a Java-based JFileChooser.
   * @param name The initial file name.
   * @param dir The directory that the file dialog will be starting from.
   * @param text A button name to be used for the dialog box's accept button.
   * It is not used on Mac OS X.
   * @return A File object corresponding to the file path that has been set.
   * Returns null if the selection is invalid, cancelled, or otherwise unacceptable.
   */
  private File showFileDialog(String name, File dir, String text) {
    // Mac OS X uses the native dialog, which ignores the button text.
    if (Globals.isMacOSX()) {
      return showFileDialog(name, dir);
    } else {
      return showJFileChooser(name, dir, text);
    }
  }
  
  /** Displays a JFileChooser (file dialog) and returns the selected file.
   * A custom button name can be specified.  Only files
   * with .j as an extension will be shown.
   * @param name The initial file name, used when no button name is given.
   * @param dir The directory the chooser will start from.
   * @param text A custom button name such as "Save", "Load", etc.  If null,
   * a standard save dialog is shown.
   * @return The File object that has been selected in the window.  Returns
   * null if an invalid or no selection was made.
   */
  private File showJFileChooser(String name, File dir, String text) {
    JFileChooser chooser = new JFileChooser();
    if (dir != null) chooser.setCurrentDirectory(dir);

    // Only directories and files ending in ".j" are shown.
    chooser.setAcceptAllFileFilterUsed(false);
    chooser.setFileFilter(new FileFilter() {
      public boolean accept(File f) {
        return f.isDirectory() ||
          f.getName().toLowerCase(Globals.getLocale()).endsWith(".j");
      }
      public String getDescription() {
        return Text.get("journal_desc", "JoUrNaL fIlEs");
      }
    });

    int retVal;
    // With no button text, a standard save dialog opens with the name preselected. With button
    // text, the name is not preselected.
    if (text == null) {
      chooser.setSelectedFile(new File(name));
      retVal = chooser.showSaveDialog(this);
    } else {
      retVal = chooser.showDialog(null, text);
    }
    
    // Choosing a directory is treated the same as cancelling.
    if ((retVal == JFileChooser.APPROVE_OPTION) &&
      !chooser.getSelectedFile().isDirectory()) {
      return chooser.getSelectedFile();
    } else {
      return null;
    }
  }
  
  /**
   * Displays a native save file dialog, then returns the file the user
   * has selected.
   * @param name The initial file name.
   * @param dir The directory that the file dialog will be starting from.
   * @return A File object corresponding to the file path that has been set.
   * Returns null if the dialog was cancelled.
   */
  private File showFileDialog(String name, File dir) {
    // SAVE mode lets the user type a new file name.
    FileDialog dialog = new FileDialog(this,null,FileDialog.SAVE);
    dialog.setAlwaysOnTop(true);
    
    if (dir != null) dialog.setDirectory(dir.getPath());
    dialog.setFile(name);
    dialog.setFilenameFilter(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return ((dir != null && name != null) && dir.canRead() && dir.canWrite() &&
          name.toLowerCase(Globals.getLocale()).endsWith(".j"));
      }
    });
    dialog.setVisible(true);
    
    String filename = dialog.getFile();
    // getFile returns null when the dialog is cancelled.
    if (filename == null) return null;
    else return new File(dialog.getDirectory(), filename);
  }
  
  /**
   * Adds the specified input dialog listener to this dialog.
   * @param listener  The input dialog listener to be added to the dialog.
   */
  public void addInputDialogListener(InputDialogListener listener) {
    // Null listeners are ignored. Duplicates are kept, so a listener added twice is notified
    // twice.
    if(listener == null) {
      return;
    }
    
    if(listeners == null) {
      listeners = new ArrayList<InputDialogListener>();
    }
    
    listeners.add(listener);
  }
  
  /**
   * Removes the specified input dialog listener from this dialog.
   * @param listener  The input dialog listener to be removed from
   * the dialog.
   */
  public void removeInputDialogListener(InputDialogListener listener) {
    if((listener == null) || (listeners == null)) {
      return;
    }
    
    // Only the first matching entry is removed.
    listeners.remove(listener);
  }
  
  /**
   * Notifies the listeners that a file has been saved.
   * @param file  The newly saved file.
   */
  private void fireFileSaved(File file) {
    // The list is created on the first add, so it is null until a listener is added.
    if((file == null) || (listeners == null)) {
      return;
    }
    
    for(InputDialogListener listener : listeners) {
      listener.fileSaved(file);
    }
  }
  
  /**
   * Custom listener for tracking new files saved in the text editor.
   */
  public interface InputDialogListener extends EventListener {
    
    /**
     * Called when the InputDialog has saved the file.
     * @param file  The newly saved file.
     */
    public void fileSaved(File file);
    
  } //end Custom listener for tracking new saved files
  
} // end InputDialog
