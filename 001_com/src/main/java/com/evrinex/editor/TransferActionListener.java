package com.evrinex.editor;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Passes cut, copy and paste from the edit menu to the component that has
 * the focus: the action registered in its ActionMap under the event's
 * action command runs with that component as its source.
 */
class TransferActionListener implements ActionListener {
	@Override
	public void actionPerformed(final ActionEvent e) {
		// A menu never takes the permanent focus, so this is the component the user worked in.
		final Component focusOwner =
			KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
		if (!(focusOwner instanceof JComponent))
			return;

		final Action action = ((JComponent)focusOwner).getActionMap().get(e.getActionCommand());
		if (action != null)
			action.actionPerformed(new ActionEvent(focusOwner, ActionEvent.ACTION_PERFORMED, null));
	}
}
