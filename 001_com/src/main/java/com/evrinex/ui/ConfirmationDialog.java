package com.evrinex.ui;

import com.evrinex.editor.editor;
import com.evrinex.util.Globals;
import com.evrinex.util.Text;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Modal yes/no dialog. Read getChoice() after setVisible(true) returns. All instances share one
 * stored screen location.
 */
public class ConfirmationDialog extends JDialog {
	private static final String BOUNDS = "ConfirmationDialog";
	/**
	 * Only the ok button sets this to true, so closing the window or pressing cancel leaves it
	 * false.
	 */
	private boolean result = false;

    /**
     * Displays a dialog with a message and two buttons - Ok and Cancel.
     * @param   owner       the frame to block input while this panel is active
     * @param   message     the message to be displayed
     */
    public ConfirmationDialog(JFrame owner, String message) {
        this(owner, message, Text.get("ok"), Text.get("cancel"));
		setLocale(Globals.getLocale());
	}

    /**
     * Displays a message with a panel containing one or two clickable buttons.
     * The first button on the right is made the default.
     * @param   owner       the frame to block input while this panel is active
     * @param   message     the message to be displayed
     * @param   okName       the label for the first button (typically "ok") or null
     * @param   cancelName   the label for the second button (typically "cancel") or null
     */
    public ConfirmationDialog(JFrame owner, String message, 
                              final String okName, final String cancelName) {
        // Because the dialog is modal, setVisible(true) blocks the caller until a button hides the
        // dialog.
        super(owner, true /* modal */);
		setLocale(Globals.getLocale());
		setLayout(new BorderLayout());

		JTextArea textArea = new JTextArea(message);
		textArea.setLocale(Globals.getLocale());
		textArea.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
    	textArea.setFont(new Font("Dialog", Font.PLAIN, 14));
        textArea.setBackground(UIManager.getColor("Label.background"));

		JButton cancelButton = null;
		if (cancelName != null) {
			cancelButton = new JButton(cancelName);
			cancelButton.setLocale(Globals.getLocale());
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
					result = false;
				}
			} );
		}

		JButton selectButton = null;
		if (okName != null) {
			selectButton = new JButton(okName);
			selectButton.setLocale(Globals.getLocale());
			selectButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
					result = true;
				}
			} );
		}

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
        buttonPane.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

		// The glue pushes the buttons to the right edge. Cancel is added first, so the ok button
		// ends up rightmost.
		buttonPane.add(Box.createHorizontalGlue());
		if (cancelButton != null)
			buttonPane.add(cancelButton);

		// The 10-pixel gap is added only when both buttons exist.
		if (cancelButton != null && selectButton != null)
			buttonPane.add(Box.createRigidArea(new Dimension(10,0)));
		if (selectButton != null)
			buttonPane.add(selectButton);

		// Enter activates the ok button when there is one, and otherwise the cancel button. With
		// both names null, no default is set.
		if (selectButton != null) 	
			getRootPane().setDefaultButton(selectButton);
		else if (cancelButton != null)
			getRootPane().setDefaultButton(cancelButton);

		Container contentPane = getContentPane();
        contentPane.add(textArea, BorderLayout.PAGE_START);
        // Added with no constraint, this filler goes to the BorderLayout centre. It gives a fixed
        // 10-pixel gap between the message and the buttons.
        contentPane.add(new Box.Filler(new Dimension(5,10), new Dimension(5,10), 
									   new Dimension(Short.MAX_VALUE,10)));
        contentPane.add(buttonPane, BorderLayout.PAGE_END);

        // Saves changes to the frame location in persistent store
        final java.util.prefs.Preferences prefs =
                        java.util.prefs.Preferences.userNodeForPackage(editor.class);

        addComponentListener(new ComponentListener() {
            public void componentHidden(ComponentEvent e) { }
            public void componentShown(ComponentEvent e) { }
            public void componentResized(ComponentEvent e) { }
            // Every move is written to the preferences, so the next dialog opens where this one
            // was last left. The key is shared by all instances.
            public void componentMoved(ComponentEvent e) {
                if (prefs != null) {
                    Point bounds = ConfirmationDialog.this.getLocation();
                    prefs.putInt(BOUNDS+".x", bounds.x);
                    prefs.putInt(BOUNDS+".y", bounds.y);
                }
            }
        });
 
		if (prefs != null) {
			 // The position 700,400 is used until a location has been stored.
			 int x = prefs.getInt(BOUNDS+".x", 700);
			 int y = prefs.getInt(BOUNDS+".y", 400);
			 setLocation(x, y);
		}
        // pack() runs after all components are added, so the size fits the message and the
        // buttons. Call retrieveSize afterwards if a stored size should replace it.
        pack();
	}

    /**
     * Store the size of the window using a java Preferences object.
     * @param  root the key prefix under which the size is stored
     */
    public void saveSize(final String root) {
        // Uses the same preferences node as the location, under root + ".width" and root +
        // ".height".
        java.util.prefs.Preferences prefs =
                        java.util.prefs.Preferences.userNodeForPackage(editor.class);

		Dimension bounds = getSize();
		prefs.putInt(root+".width", bounds.width);
		prefs.putInt(root+".height", bounds.height);
    }

    /**
     * Reload the size of the window using a java Preferences object.
     * @param  root the key prefix under which the size is stored
     * @param  width the default width if none is stored
     * @param  height the default height if none is stored
     */
    public void retrieveSize(final String root, int width, int height) {
        // The width and height arguments are used only when nothing is stored under root yet.
        java.util.prefs.Preferences prefs =
                        java.util.prefs.Preferences.userNodeForPackage(editor.class);

		width = prefs.getInt(root+".width", width);
		height = prefs.getInt(root+".height", height);
		setSize(width, height);
	}


	/**
	 * True only when the ok button closed the dialog.
	 */
	public boolean getChoice() {
		return result;
	}
}
