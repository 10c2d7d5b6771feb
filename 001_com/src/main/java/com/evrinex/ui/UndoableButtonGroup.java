package com.evrinex.ui;

import com.evrinex.undo.Undo;
import com.evrinex.undo.UndoRoot;
import com.evrinex.undo.UndoableChange;

import java.awt.Component;

import javax.swing.ButtonGroup;

/**
	UndoableButtonGroup is a subclass of ButtonGroup which is undoable.  This
	group provides support for undoing operation on the buttons within this
	group.  It will not detect state changes that alter the state of the
	contained RadioButtons that are not performed on the RadioButtons within
	this group.  In other words, if you directly change the selected status
	of one of the buttons in the Java Swing framework, UndoableButtonGroup will
	not correctly detect that the selected status is changed.  Only changes to
	the buttons in this group that are performed in this group will be undoable.
	This may cause undoing operations to get out of sequence.  Obviously, this
	is quite undesirable.
*/

public class UndoableButtonGroup extends ButtonGroup {
	/**
		Records a change of the selected button so that it can be undone
		and redone.
	*/
	private class Undoable implements UndoableChange {
		// Used to test for same object, may be removed or nulled if it is
		// undoable.
		private UndoableButtonGroup parent = null;
		// This is a pointer to the old selected value, replace with this value
		// on undo
		private final RadioButton previous;
		// This is a pointer to the new selected value, replace with this value
		// on redo
		private RadioButton current;
		/**
		 * current is the newly selected button and previous is the one selected before it.
		 * previous comes from lastButton.
		 */
		public Undoable(UndoableButtonGroup parent, RadioButton current, RadioButton previous) {
			this.parent = parent;
			this.current = current;
			this.previous = previous;
		}
		public void undo() {
			// The flag is set to true while we perform the undo operations.
			// This avoids spurious creation of additional undo items while
			// performing the undo/redo operations.
			doingUndoRedo(true);
			current.setFocusPainted(false);
			// Selecting previous makes the ButtonGroup deselect current. The item events this
			// raises reach setSelectedButton, which, while the flag is set, only moves lastButton.
			previous.setSelected(true);
			// Turn off the flag again.
			doingUndoRedo(false);
		}
		public void redo () {
			// The flag is set to true while we perform the redo operations.
			// This avoids spurious creation of additional undo items while
			// performing the undo/redo operations.
			doingUndoRedo(true);
			previous.setFocusPainted(false);
			current.setSelected (true);
			// Turn off the flag again.
			doingUndoRedo(false);
		}
		// Release all references
		public void die () {
			parent = null;
		}
		/**
		 * Consecutive changes in one group collapse into a single step. This change keeps its own
		 * previous and takes the other's current, so A to B then B to C undoes straight back to A.
		 */
		public boolean merge (UndoableChange item) {
			if (!sameGroup(item))
				return false;
			Undoable other = (Undoable) item;
			current = other.current;
			return true;
		}
		public boolean sameGroup (UndoableChange item) {
			if (!(item instanceof Undoable))
				return false;
			// This is the case where both items are Undoable
			Undoable other = (Undoable) item;
			// parent is null after die, so a dead change never matches anything.
			return (parent!=null && parent.equals(other.parent));
		}
	};

	/**
		A pointer to the buttons last selected.
	*/
	private RadioButton lastButton = null;

	/**
		A locally cached version of the undo object.
	*/
	private Undo undo = null;

	// Scan up looking for the first undo object we can find.
	private Undo findUndo() {
		// The search starts from lastButton because a ButtonGroup is not a Component. It finds
		// nothing until a button sits in a container under an UndoRoot.
		Component component = lastButton;
		// The cache is cleared first, so a failed search leaves undo null and the next change
		// searches again.
		undo = null;
		while (component!=null && undo==null) {
			if (component instanceof UndoRoot) {
				undo = ((UndoRoot)component).getUndoObject();
			}
			component = component.getParent();
		}
		return undo;
	}

	/**
		Internal call.
	*/
	void setSelectedButton(RadioButton button) {
		// Records nothing while undo or redo is running, or when the same button is reported
		// again.
		if (!inUndoCode && !button.equals(lastButton)) {
			// Additional check to ensure that an undo object is available to
			// handle this.
			if (undo!=null || findUndo()!=null)
				undo.push (new Undoable(this,button,lastButton));
		}
		// Updated even during undo and redo, so the next user change records the correct previous
		// button.
		lastButton = button;
	}

	/**
		Internal code used to indicate that the code is performing undo/redo
		operations.  This will prevent the setSelectedButton call (described
		above)  from generating spurious creation of undo items.
	*/
	private boolean inUndoCode = false;
	void doingUndoRedo (boolean state) {
		inUndoCode = state;
	}

	boolean inUndoRedo () {
		return inUndoCode;
	}
}
