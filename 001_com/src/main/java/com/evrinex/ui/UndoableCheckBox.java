package com.evrinex.ui;

import com.evrinex.undo.Undo;
import com.evrinex.undo.UndoRoot;
import com.evrinex.undo.UndoableChange;
import com.evrinex.util.Globals;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
	UndoableCheckBox is a JCheckBox which is undoable. This class attempts
	to bridge a gap between java code which moves the selected status
	independently of calling setSelected and code which calls setSelected to
	change the selected status.  Making a call to <code>setSelected</code> will
	trigger a <code>ItemEvent.SELECTED</code> or <code>ItemEvent.DESELECTED</code>.
	However, simply calling <code>setItemState</code> can be detected by attaching
	a <code>ChangeListener</code> and polling the value using
	<code>ButtonModel.isSelected</code>.  This listener should NOT be attached to
	the <code>UndoableCheckBox</code> class as Java already provides an itemListener.
 */

public class UndoableCheckBox extends JCheckBox {
	/**
		Records a change of the selected status so that it can be undone
		and redone.
	*/
	private class UCBUC implements UndoableChange {
		// Used to test for same object, may be removed or nulled if it is
		// undoable.
		private UndoableCheckBox parent = null;
		// The old selected value, replace with this value on undo
		private final boolean previous;
		// The new selected value, replace with this value on redo
		private final boolean current;
		/**
		 * Records one toggle of this check box. current is the new state and previous is the
		 * opposite.
		 */
		public UCBUC(UndoableCheckBox parent, boolean current, boolean previous) {
			this.parent = parent;
			this.current = current;
			this.previous = previous;
		}
		public void undo() {
			// The flag is set to true while we perform the undo operations.
			// This avoids spurious creation of additional undo items while
			// performing the undo/redo operations.
			undoDisabled = true;
			// setSelected raises an item event; the flag stops it from being recorded as a new
			// change.
			parent.setSelected (previous);
			// Turn off the flag again.
			undoDisabled = false;
		}
		public void redo() {
			// The flag is set to true while we perform the redo operations.
			// This avoids spurious creation of additional undo items while
			// performing the undo/redo operations.
			undoDisabled = true;
			parent.setSelected (current);
			// Turn off the flag again.
			undoDisabled = false;
		}
		// Release all references
		public void die() {
			parent = null;
		}
		public boolean merge (UndoableChange item) {
			// Never merges, so each toggle is its own undo step.
			return false;
		}
		public boolean sameGroup(UndoableChange item) {
			if (!(item instanceof UCBUC))
				return false;
			// This is the case where both items are Undoable
			UCBUC other = (UCBUC) item;
			// Changes belong to the same group only when they come from the same check box.
			return parent.equals(other.parent);
		}
	};

	// Internal representation of state
	private boolean undoDisabled = false;

	/**
		Constructs an unlabeled check box.
	*/

	public UndoableCheckBox() {
		super();
		setLocale (Globals.getLocale());
		// This is the private no-argument overload, not JCheckBox's addItemListener(ItemListener).
		// It attaches the undo and dependent listeners.
		addItemListener();
	}

	/**
		Passes the args to the appropriate superclass constructor.
	*/

	public UndoableCheckBox (String label) {
		super(label);
		setLocale (Globals.getLocale());
		addItemListener();
	}

	private List<Component> ifList = null;

	/**
		Causes a component to be in the ifList, and will be enabled if the
		checkbox is selected.
	*/

	public void addIfDependent (Component com) {
		// The listeners are attached at most once, so calling this for every dependent is
		// harmless.
		addItemListener();
		if (ifList == null)
			ifList = new ArrayList<Component>();
		ifList.add(com);
		// Starting state: enabled only while the box is both selected and enabled. This matches
		// the change listener.
		com.setEnabled (isSelected() && isEnabled());
	}

	private List<Component> unlessList = null;

	/**
		Adds a component to the unlessList.  This component will be enabled if
		the checkbox is NOT selected, and disabled if it is.
	*/

	public void addUnlessDependent (Component com) {
		addItemListener();
		if (unlessList == null)
			unlessList = new ArrayList<Component>();
		unlessList.add(com);
		// Starting state: enabled while the box is unselected or disabled, the inverse of the if
		// rule.
		com.setEnabled (!isSelected() || !isEnabled());
	}

	/**
		Called to force an update of the dependent subcomponents.
	*/

	public void update() {
		// Uses the selected state alone. The box's own enabled state is not considered here,
		// unlike in the change listener.
		setEnabledState (ifList, isSelected());
		setEnabledState (unlessList, !isSelected());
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
		Internal state of item listener state.
	*/
	private boolean itemListenerAdded = false;

	/**
		Make sure we have an item listener so we can detect setting of
		the selected status.
	*/

	private void addItemListener() {
		if (itemListenerAdded)
			return;
		// Set before adding, so a second call returns early.
		itemListenerAdded = true;
		addItemListener (new ItemListener() {
			public void itemStateChanged (ItemEvent e) {
				if (!undoDisabled) {
					// Additional check to ensure that an undo object is available to
					// handle this.
					if (undo!=null || findUndo()!=null)
						undo.push (new UCBUC(UndoableCheckBox.this, e.getStateChange()==ItemEvent.SELECTED, e.getStateChange()!=ItemEvent.SELECTED));
				}
			}
		});
		// The model fires change events for enabled, pressed and rollover changes as well as
		// selection. Dependents therefore follow both isEnabled and isSelected.
		addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				boolean enabled = isEnabled() && isSelected();
				setEnabledState (ifList, enabled);
				setEnabledState (unlessList, !enabled);
			}
		});
	}

	/**
		Enables or disables a list of object.
	*/

	private void setEnabledState (List<Component> list, boolean enabled) {
		// A null list means no dependents of that kind have been added yet.
		if (list!=null) {
			Iterator<Component> iter = list.iterator();
			while (iter.hasNext()) {
				Component com = iter.next();
				com.setEnabled(enabled);
			}
		}
	}

}
