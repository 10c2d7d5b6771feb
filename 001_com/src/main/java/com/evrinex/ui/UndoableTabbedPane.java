package com.evrinex.ui;

import com.evrinex.undo.InsignificantUndoableChange;
import com.evrinex.undo.Undo;
import com.evrinex.undo.UndoRoot;
import com.evrinex.undo.UndoableChange;
import com.evrinex.util.Globals;

import java.awt.Component;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A tabbed pane that allows the user to undo changes made to the selected tab.
 */
public class UndoableTabbedPane extends JTabbedPane {

	/**
	 * UndoableTabbedPaneUndoableChange Class.
	 */
	private class UTPUC implements UndoableChange, InsignificantUndoableChange {

		private final int previous;
		private int current = 0;
		
		public UTPUC(int current, int previous) {
			this.current = current;
			this.previous = previous;
		}

		/**
		 * Selecting a tab fires a change event; the flag stops it being recorded, while the
		 * listener still tracks the index.
		 */
		public void undo() {
			disableUndo = true;
			setSelectedIndex(previous);
			disableUndo = false;
		}
		public void redo() {
			disableUndo = true;
			setSelectedIndex(current);
			disableUndo = false;
		}
		public void die() {}

		/**
		 * Successive tab switches collapse into one step, e.g. 0→2 then 2→1 undoes straight back
		 * to 0.
		 */
		public boolean merge(UndoableChange item) {
			if(item instanceof UTPUC ) {
				UTPUC other = (UTPUC)item;
				current = other.current;
				return (true);
			}
			return (false);
		}

		public boolean sameGroup(UndoableChange item) {
			if(item instanceof UTPUC ) {
				UTPUC other = (UTPUC)item;
				// Groups only changes made on this same pane.
				return( UndoableTabbedPane.this.equals( other.getParent() ) );
			}
			return (false);
		}
		
		private UndoableTabbedPane getParent() {
			return( UndoableTabbedPane.this );
		}
		
	}
	
	
	private boolean disableUndo = false;
	
	/**
	 * Creates a tabbed pane.
	 */
	public UndoableTabbedPane() {
		super();
		setLocale( Globals.getLocale() );
		addListener();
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
	 * Method to add listeners to this pane.
	 * Attaches undo listeners to the selected tab on this pane.
	 */
	private void addListener() {
		this.addChangeListener(new ChangeListener() {
			// Starts at -1 for a pane with no tabs, so selecting the first added tab records a
			// change from -1.
			private int lastValue = getSelectedIndex();
			public void stateChanged(ChangeEvent e) {
				int value = getSelectedIndex();
				if( !disableUndo && ( undo != null || findUndo() != null ) ) {
					undo.push( new UTPUC(value,lastValue) );
				}
				// Updated even when nothing was pushed, so the next change records the correct
				// previous index.
				lastValue = value;
			}
		});		
	}

}
