package com.evrinex.ui;

import com.evrinex.undo.InsignificantUndoableChange;
import com.evrinex.undo.Undo;
import com.evrinex.undo.UndoRoot;
import com.evrinex.undo.UndoableChange;
import com.evrinex.util.Globals;

import java.awt.Adjustable;
import java.awt.Component;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollPane;

/**
 * A scroll pane that allows the user to undo changes made to the view position.
 */
public class UndoableScrollPane extends JScrollPane {

	/**
	 * UndoableScrollPaneUndoableChange Class.
	 * This class implements the detail behind the undo action.
	 */
	private class USPUC implements UndoableChange, InsignificantUndoableChange {

		private final int previous;
		private int current = 0;
		private final Adjustable parent;
		
		public USPUC(Adjustable parent, int current, int previous) {
			this.current = current;
			this.previous = previous;
			this.parent = parent;
		}

		public void undo() {
			// The flag stops the listener from recording the scroll this causes.
			disableUndo = true;
			parent.setValue(previous);
			disableUndo = false;
		}
		public void redo() {
			disableUndo = true;
			parent.setValue(current);
			disableUndo = false;
		}
		public void die() {}

		/**
		 * Drags on the same scroll bar collapse into one step that keeps the first previous value,
		 * e.g. 0→40 then 40→90 undoes straight to 0.
		 */
		public boolean merge(UndoableChange item) {
			if (item instanceof USPUC) {
				USPUC other = (USPUC) item;
				if( parent.equals( other.parent ) ) {
					current = other.current;
					return true;
				}
			}
			return false;
		}

		public boolean sameGroup(UndoableChange item) {
			if (item instanceof USPUC) {
				USPUC other = (USPUC) item;
				return( parent.equals( other.parent ) );
			}
			return false;
		}
		
	}

	/**
	 * Shared by both scroll bars; set only for the duration of an undo or redo.
	 */
	private boolean disableUndo = false;

	/**
	 * Creates a scrollpane that allows the user to view a subset of another
	 * <code>Component</code>.
	 * 
	 * @param child
	 *            A component whose display is to be scrolled
	 */
	public UndoableScrollPane(Component child) {
		super(child);
		setLocale(Globals.getLocale());
		addListeners();
	}

	/**
	 * Variable to cache search for undo.
	 */
	private Undo undo = null;
	
	/**
	 * Method to find an undo object among this components ancestors.
	 */
	private Undo findUndo() {
		Component component = this;
		// The cache is cleared and the parent chain walked again; a null result means no UndoRoot
		// ancestor yet, so the next event retries.
		undo = null;
		while (component != null && undo == null) {
			if (component instanceof UndoRoot) {
				undo = ((UndoRoot) component).getUndoObject();
			}
			component = component.getParent();
		}
		return undo;
	}

	/**
	 * localAdjustmentListener Class.
	 */
	private class localAdjustmentListener implements AdjustmentListener {
		
		private int lastValue = 0;
		
		public localAdjustmentListener(int initialValue) {
			lastValue = initialValue;
		}
		
		public void adjustmentValueChanged(AdjustmentEvent e) {
			// Only thumb drags (TRACK while the value is adjusting) are recorded; unit and block
			// increments are not.
			int newValue = e.getValue();
			if( !disableUndo && e.getValueIsAdjusting() && e.getAdjustmentType()==AdjustmentEvent.TRACK ) {
				if( ( lastValue != newValue ) && ( undo != null || findUndo() != null ) ) {
					undo.push(new USPUC(e.getAdjustable(),newValue,lastValue) );
				}
			}
			// Follows every move, recorded or not, so the next drag undoes to where it began.
			lastValue = newValue;
		}
		
	}

	/**
	 * Method to add listeners to this pane.
	 * Attaches undo listeners to the adjustable's on this scroll pane.
	 */
	private void addListeners() {
		// Each bar gets its own listener, so each keeps its own last value.
		this.getHorizontalScrollBar().addAdjustmentListener(new localAdjustmentListener(this.getHorizontalScrollBar().getValue()));
		this.getVerticalScrollBar().addAdjustmentListener(new localAdjustmentListener(this.getVerticalScrollBar().getValue()));
	}

}
