package com.evrinex.ui;

import com.evrinex.undo.Undo;
import com.evrinex.undo.UndoRoot;
import com.evrinex.undo.UndoableChange;
import com.evrinex.util.Globals;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
	An UndoableComboBox extends a regular JComboBox to add undo support. It
	also recognizes the similarly named ChoiceItem class and can extract the
	choice values from that class.
*/

public class UndoableComboBox extends JComboBox {
	/**
		UndoableChange object for combo boxes.
	*/

	private class CBUC implements UndoableChange {
		// Used to test for same object, may be removed or nulled if it is
		// undoable.
		private UndoableComboBox parent = null;
		// The old selected index, replace with this value on undo
		private final int previous;
		// The new selected index, replace with this value on redo
		private int current = -1;
		/**
		 * Both values are list indices, and -1 means no selection.
		 */
		public CBUC(UndoableComboBox parent, int current, int previous) {
			this.parent = parent;
			this.current = current;
			this.previous = previous;
		}
		public void undo() {
			// The flag is set to true while we perform the undo operations.
			// This avoids spurious creation of additional undo items while
			// performing the undo/redo operations.
			undoDisabled = true;
			// A -1 index is skipped, so undoing back to no selection leaves the current selection
			// in place.
			if (previous != -1)
				parent.setSelectedIndex (previous);
			// Turn off the flag again.
			undoDisabled = false;
		}
		public void redo() {
			// The flag is set to true while we perform the redo operations.
			// This avoids spurious creation of additional undo items while
			// performing the undo/redo operations.
			undoDisabled = true;
			if (current != -1)
				parent.setSelectedIndex (current);
			// Turn off the flag again.
			undoDisabled = false;
		}
		// Release all references
		public void die() {
			parent = null;
		}
		/**
		 * Consecutive changes on the same box collapse into one step that keeps the oldest
		 * previous index. For example, 0 to 2 then 2 to 5 undoes straight to 0.
		 */
		public boolean merge (UndoableChange item) {
			if (item instanceof CBUC) {
				CBUC other = (CBUC) item;
				if (other.parent.equals(parent)) {
					current = other.current;
					return true;
				}
			}
			return false;
		}
		public boolean sameGroup(UndoableChange item) {
			if (!(item instanceof CBUC))
				return false;
			// This is the case where both items are Undoable
			CBUC other = (CBUC) item;
			return parent.equals(other.parent);
		}
	};

	// Internal representation of state
	private boolean undoDisabled = false;

	/**
		Constructs a new UndoableComboBox.
	*/

	public UndoableComboBox() {
		super();
		setLocale (Globals.getLocale());
		addListeners();
	}

	/**
		Constructs a new UndoableComboBox from a Combo Box model.
	*/

	public UndoableComboBox (ComboBoxModel model) {
		super (model);
		setLocale (Globals.getLocale());
		addListeners();
	}

	/**
		Constructs a new UndoableComboBox from objects.
	*/

	public UndoableComboBox (Object[] objs) {
		super (objs);
		setLocale (Globals.getLocale());
		addListeners();
	}

	/**
		Constructs a new UndoableComboBox from a vector.
	*/

	public UndoableComboBox (Vector<?> objs) {
		super (objs);
		setLocale (Globals.getLocale());
		addListeners();
	}

	/**
		A locally cached version of the undo object.
	*/
	private Undo undo = null;

	// Scan up looking for the first undo object we can find.
	private Undo findUndo() {
		Component component = this;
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
		Adds the listener that records selection changes for undo.
	*/

	private void addListeners() {
		// We need to detect when the selected index has changed so that we
		// know when to add an undo item.
		addItemListener (new ItemListener() {
			// Captured when the listener is built in the constructor, so it starts from the
			// model's initial selection.
			private int lastIndex = getSelectedIndex();
			// One selection change raises a DESELECTED and then a SELECTED event, and the index is
			// already new on the first. Comparing against lastIndex records one change per pair.
			public void itemStateChanged (ItemEvent e) {
				int newIndex = UndoableComboBox.this.getSelectedIndex();
				if (lastIndex != newIndex) {
					if (!undoDisabled) {
						// Additional check to ensure that an undo object is available to
						// handle this.
						if (undo!=null || findUndo()!=null)
							undo.push (new CBUC(UndoableComboBox.this,newIndex,lastIndex));
					}
					// Updated even while recording is disabled, so undo and redo keep lastIndex in
					// step with the box.
					lastIndex = newIndex;
				}
			}
		});
	}

	/*
		Set the currently selected item based on the value given.
	*/
	
	public void setSelectedValue (String value) {
		// The first match wins and no match leaves the selection unchanged. ChoiceItems are
		// matched by getValue, and other items by equals with the string. A null value throws
		// NullPointerException.
		for (int i=0; i<getItemCount(); i++) {
			Object obj = getItemAt(i);
			if (obj instanceof ChoiceItem) {
				ChoiceItem ci = (ChoiceItem) obj;
				if (value.equals(ci.getValue())) {
					setSelectedIndex(i);
					return;
				}
			} else if (value.equals(obj)) {
				setSelectedIndex(i);
				return;
			}
		}
	}

	/*
		Gets the ChoiceItem or value based upon the input value
	*/
	
	public Object getObject (String value) {
		for (int i=0; i<getItemCount(); i++) {
			Object obj = getItemAt(i);
			if (obj instanceof ChoiceItem) {
				ChoiceItem ci = (ChoiceItem) obj;
				if (value.equals(ci.getValue())) {
					return ci;
				}
			} else if (value.equals(obj)) {
				// Returns the argument, which equals the item found.
				return value;
			}
		}
		return null;
	}

}
