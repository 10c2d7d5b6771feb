package com.evrinex.ui;

import com.evrinex.util.Globals;
import com.evrinex.util.Text;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
	UndoableFilePanel is a text string with a file choose button next to it. It
	is used in configuring interfaces like imports and exports where the user
	must indicate a file to start on.
*/

public class UndoableFilePanel extends JPanel {
	private final JTextField textField;
	private FileFilter[] filters = null;

	private int mode = JFileChooser.FILES_ONLY;

	private final JButton button;

	/**
		The default constructor, with the default button label and an
		undoable text field for keyboard entry of paths.
	*/
	public UndoableFilePanel() {
		this (Text.get("browse"), true);
	}

	/**
		Allows for the definition of the text label displayed on the button.
	*/
	public UndoableFilePanel(String prompt) {
		this (prompt, true);
	}

	/**
		Allows for the definition of the FileFilters, with the default button
		label.
	*/
	public UndoableFilePanel(FileFilter[] filters, int mode, boolean undoable) {
		this (Text.get("browse"), filters, mode, undoable);
	}

	/**
		This adds the text label and the textField with the button.
	*/
	public UndoableFilePanel(String prompt, boolean undoable) {
		setLayout (new BoxLayout(this, BoxLayout.X_AXIS));

		// Either type is a JTextField, so the rest of the panel uses only the common type.
		if (undoable)
			textField = new UndoableTextField(30);
		else
			textField = new JTextField(30);

		// The filter and mode constructors set these after this constructor returns.
		filters = null;
		add (textField);

		button = new JButton (prompt);
		add (button);

		button.addActionListener (new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				String name = chooseFile();
				if (name != null)
					textField.setText (name);
			}
		});
	}

	/**
		Allows for the definition of the button text with FileFilter array.
	*/
	public UndoableFilePanel(String prompt, FileFilter[] filters, int mode) {
		this (prompt, filters, mode, true);
	}

	/**
		Allows for the definition of the button text with FileFilter array
		and a JFileChooser file selection mode.
	*/
	public UndoableFilePanel (String prompt, FileFilter[] filters, int mode, boolean undoable) {
		this (prompt, undoable);
		// The array is copied, so later changes to the caller's array have no effect; the filter
		// objects themselves are shared.
		this.filters = filters == null ? null : filters.clone();
		this.mode = mode;
	}

	/**
		Requests the focus for this panel.
	*/

	public void requestFocus() {
		if (textField == null)
			super.requestFocus();
		else
			textField.requestFocus();
	}

	/**
		Gets the name of the currently selected file.
	*/
	public String getFilename() {
		return textField.getText();
	}

	/**
		Sets the name of the currently selected file.
	*/
	public void setFilename(String name) {
		textField.setText (name);
	}

	/**
		Sets the label of the button.
	*/
	public void setButtonLabel (String text) {
		button.setText (text);
	}

	/**
		Method chooseFile.
			This method selects the method to use when choosing files based upon
		operating system.  If the OS is OS X, use the OSXChooseFile method,
		otherwise use the generalChooseFile method.
	*/
	private String chooseFile() {
		String name = null;
		// Mac OS X gets the native AWT FileDialog; every other platform gets a JFileChooser.
		if (Globals.isMacOSX())
			name = OSXChooseFile();
		else
			name = generalChooseFile();
		return name;
	}

	/**
		Method OSXChooseFile.
			This method uses the AWT FileDialog to provide a file chooser
		dialog box on Mac OS X.
	*/
	private String OSXChooseFile() {
		FileDialog dialog = new FileDialog (findFrame());
		if (textField.getText().length() > 0)
			dialog.setFile(textField.getText());

		if (mode == JFileChooser.DIRECTORIES_ONLY)
			System.setProperty ("apple.awt.fileDialogForDirectories", "true");

		// A name is shown when any one of the filters accepts it, or when there are no filters.
		dialog.setFilenameFilter (new FilenameFilter() {
			public boolean accept (File dir, String name) {
				if (filters != null) {
					for (int i=0; i<filters.length; i++) {
						if (filters[i].accept(new File(dir, name)))
							return true;
					}
				}
				return filters == null;
			}
		});

		// System parameter must precede setVisible or it might not work.
		if (mode == JFileChooser.DIRECTORIES_ONLY)
			System.setProperty ("apple.awt.fileDialogForDirectories", "true");
		dialog.setVisible(true);
		// setVisible blocks on the modal dialog, so this reset runs after it closes. Later
		// FileDialogs then pick files again.
		if (mode == JFileChooser.DIRECTORIES_ONLY)
			System.setProperty ("apple.awt.fileDialogForDirectories", "false");

		// A null file means the user cancelled.
		if (dialog.getFile() == null) {
			return null;
		} else {
			// Joins the chosen directory and file name into one path.
			return new File(dialog.getDirectory(),dialog.getFile()).getPath();
		}
	}

	/**
		Method findFrame.
			Locates the parent frame for the FileDialog.
	*/
	private Frame findFrame() {
		Component component = this;
		Frame resultingComponent = null;
		// Walks up to the nearest Frame ancestor; the result is null if the panel is not inside a
		// Frame.
		while (component!=null && resultingComponent==null) {
			if (component instanceof Frame) {
				resultingComponent = (Frame) component;
			} else {
				component = component.getParent();
			}
		}
		return resultingComponent;
	}

	/**
		Method generalChooseFile.
			This method uses the JFileChooser to provide a file chooser dialog
		box.
	*/
	private String generalChooseFile() {
		JFileChooser chooser = new JFileChooser();
		// Removes the all-files entry, so only the supplied filters are offered.
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileSelectionMode (mode);
		if (filters != null) {
			for (int i=0; i<filters.length; i++) {
				chooser.addChoosableFileFilter(filters[i]);
			}
		}
		if (textField.getText().length() > 0)
			chooser.setSelectedFile(new File(textField.getText()));
		// With a null parent the dialog is not tied to this panel's window.
		int returnVal = chooser.showDialog(null, Text.get("select", "SeLeCt"));
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// Returns the path as the chooser gives it, which is not necessarily absolute.
			return chooser.getSelectedFile().getPath();
		} else {
			return null;
		}
	}

}
