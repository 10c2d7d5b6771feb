/*
 * Builds the Edit menu with undo, redo, cut, copy, paste and select all, each with an accelerator
 * on the platform's mask key. Undo and redo run as tasks on the event queue against the shared
 * Undo object. Cut, copy and paste share one TransferActionListener, and each item's action
 * command carries the matching TransferHandler action name. Select all is passed to the window.
 * While the menu is open, the undo and redo items are enabled only when the stack allows them.
 */
package com.evrinex.editor;

import com.evrinex.undo.Undo;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Creates the edit menu for the menu bar.
 *
 */
class EditMenu extends Menu {


	EditMenu(final UserWindow window, final Undo undo) {
		super("edit");

		final JMenuItem undoItem = new MenuItem("undo");
		add(undoItem);

		final JMenuItem redoItem = new MenuItem("redo");
		add(redoItem);

		addSeparator();

		// The commands set below are the same TransferHandler action names that CodeBlock
		// registers in its ActionMap.
		final TransferActionListener transferListener = new TransferActionListener();
		JMenuItem menuItem = new MenuItem("cut");
		menuItem.setActionCommand((String)TransferHandler.getCutAction().getValue(Action.NAME));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, UserWindow.getMaskKey()));
		menuItem.addActionListener(transferListener);
		add(menuItem);

		menuItem = new MenuItem("copy");
		menuItem.setActionCommand((String)TransferHandler.getCopyAction().getValue(Action.NAME));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, UserWindow.getMaskKey()));
		menuItem.addActionListener(transferListener);
		add(menuItem);

		menuItem = new MenuItem("paste");
		menuItem.setActionCommand((String)TransferHandler.getPasteAction().getValue(Action.NAME));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, UserWindow.getMaskKey()));
		menuItem.addActionListener(transferListener);
		add(menuItem);

		addSeparator();

		final JMenuItem selectAllItem = new MenuItem("select_all");
		add(selectAllItem);

		undoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, UserWindow.getMaskKey()));
		// Redo uses the undo key with Shift added to the mask.
		redoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, ActionEvent.SHIFT_MASK | UserWindow.getMaskKey()));

		undoItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final Runnable task = new Runnable() {
					@Override
					public void run() {
						// The check is made when the queued task runs, not when the item fires, so
						// the stack state at that moment decides whether anything happens.
						if (undo.canUndo()) undo.undo();
					}
				};
				// The undo is not run inside this listener but queued behind events already
				// pending on the event queue.
				EventQueue.invokeLater(task);
			}
		});

		redoItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final Runnable task = new Runnable() {
					@Override
					public void run() {
						// As with undo, a redo is attempted only if the stack still allows it when
						// the task runs.
						if (undo.canRedo()) undo.redo();
					}
				};
				EventQueue.invokeLater(task);
			}
		});

		selectAllItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// The window decides what select all covers.
				window.selectAll();
			}
		});

		addMenuListener(new MenuListener() {
			@Override
			public void menuCanceled(final MenuEvent me) {
				// No action required
			}

			@Override
			public void menuDeselected(final MenuEvent me) {
				// Enabled again once the menu closes, so their shortcuts work whatever the undo
				// state becomes; the tasks check that there is something to undo or redo.
				undoItem.setEnabled(true);
				redoItem.setEnabled(true);
			}

			@Override
			public void menuSelected(final MenuEvent me) {
				// The enabled state is read fresh from the undo stack each time the menu opens, so
				// the open menu greys out an impossible undo or redo.
				undoItem.setEnabled(undo.canUndo());
				redoItem.setEnabled(undo.canRedo());
			}
		});
	}


	/*
	 * Default constructor; not allowed.
	 */
	@SuppressWarnings("unused")
	private EditMenu() { super("edit"); }
}
