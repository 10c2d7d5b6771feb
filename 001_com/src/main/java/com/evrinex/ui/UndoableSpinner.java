package com.evrinex.ui;

import com.evrinex.undo.Undo;
import com.evrinex.undo.UndoRoot;
import com.evrinex.undo.UndoableChange;
import com.evrinex.util.Debug;
import com.evrinex.util.Globals;

import java.awt.Component;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A spinner with the ability to undo.
 */
public class UndoableSpinner extends JSpinner {

	/**
	 * SPUC - SpinnerUndoableChange Class.
	 * This class is used to implement undos for Spinners.
	 */
	private class SPUC implements UndoableChange {

		private Object previous = null;
		private Object current = null;
		private UndoableSpinner parent = null;
		
		public SPUC(UndoableSpinner parent, Object current, Object previous) {
			this.parent = parent;
			this.current = current;
			this.previous = previous;
		}

		/**
		 * The flag stops the listener from pushing a change; it still updates its last value.
		 */
		public void undo() {
			disableUndo = true;
			parent.setValue(previous);
			disableUndo = false;
		}
		public void redo() {
			disableUndo = true;
			parent.setValue(current);
			disableUndo = false;
		}
		/**
		 * Drops references held by this change.
		 */
		public void die() {
			parent = null;
			current = null;
			previous = null;
		}

		/**
		 * Successive changes on the same spinner collapse into one step that keeps the earliest
		 * previous value.
		 */
		public boolean merge(UndoableChange item) {
			if (item instanceof SPUC) {
				SPUC other = (SPUC) item;
				if( parent.equals( other.parent ) ) {
					current = other.current;
					return true;
				}
			}
			return false;
		}

		public boolean sameGroup(UndoableChange item) {
			if (item instanceof SPUC) {
				SPUC other = (SPUC) item;
				return( parent.equals( other.parent ) );
			}
			return false;
		}
	}
	
	private boolean disableUndo = false;

	/**
	 * Creates a spinner that displays and parses dates.
	 *
	 *	@param initDate the initial date
	 *	@param earliestDate the earliest date
	 *	@param latestDate the latest date
	 *	@param format the format
	 */
	public UndoableSpinner(Date initDate, Date earliestDate, Date latestDate, String format) {
		// The date model steps by one day.
		super(new SpinnerDateModel(initDate, earliestDate, latestDate, Calendar.DAY_OF_MONTH));
		setLocale( Globals.getLocale() );
		if (format != null) {
			// The default date editor is kept when no format is given.
			JComponent editor = new DateEditor(this,format);
			editor.setLocale( Globals.getLocale() );
			setEditor(editor);
		}
		addListener();
	}

	/**
	 * Creates a spinner that displays and parses floating point numbers.
	 *
	 *	@param initValue the initial value
	 *	@param minValue the smallest number in the set of possible values
	 *	@param maxValue the largest number in the set of possible values
	 *	@param stepSize the value to increment or decrement a value
	 */
	public UndoableSpinner(double initValue, double minValue, double maxValue, double stepSize) {
		super(new SpinnerNumberModel(initValue, minValue, maxValue, stepSize));
		setLocale( Globals.getLocale() );
		addListener();
	}

	/**
	 * Creates a spinner that displays and parses integers.
	 *
	 *	@param initValue the initial value
	 *	@param minValue the smallest number in the set of possible values
	 *	@param maxValue the largest number in the set of possible values
	 *	@param stepSize the value to increment or decrement a value
	 */
	public UndoableSpinner(int initValue, int minValue, int maxValue, int stepSize) {
		super(new SpinnerNumberModel(initValue, minValue, maxValue, stepSize));
		setLocale( Globals.getLocale() );
		addListener();
	}

	/**
	 * Creates a spinner that contains a read-only list of values.
	 *
	 *	@param list the list to be stored
	 */
	public UndoableSpinner(List<?> list) {
		super(new SpinnerListModel(list));
		setLocale( Globals.getLocale() );
		addListener();
	}

	/**
	 * Convenience wrapper for 
	 * <code>UndoableSpinner(java.util.List)</code>
	 */
	public UndoableSpinner(Object[] list) {
		super(new SpinnerListModel(list));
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
		// The cache is cleared and the parent chain walked again; a null result means no UndoRoot
		// ancestor yet.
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
	 * Method to attach the undo listener to this spinner.
	 */
	private void addListener() {
		this.addChangeListener(new ChangeListener() {
			// Starts as the value at the time the listener is attached.
			private Object lastValue = getValue();
			public void stateChanged(ChangeEvent e) {
				Object value = getValue();
				if( !disableUndo && ( undo != null || findUndo() != null ) ) {
					undo.push( new SPUC(UndoableSpinner.this,value,lastValue) );
				}
				// Updated even when nothing was pushed, so the next change records the correct
				// previous value.
				lastValue = value;
			}
		});		
	}
  
	/**
		* Method to set the value of this component from a string.
		*/
	protected void setValue(String str) {
		// Warning suffix, e.g. for "7" the message reads: Bad integer value "7" in file.
		String inFile = str+"\" in file.";
		SpinnerModel model = getModel();
		if( model instanceof SpinnerListModel) {
			List<?> choices = ((SpinnerListModel)model).getList(); 
			Iterator<?> iter = choices.iterator();
			while (iter.hasNext()) {
				Object value = iter.next();
				// Only ChoiceItem entries can match, compared by their getValue().
				if (value instanceof ChoiceItem) {
					ChoiceItem item = (ChoiceItem) value;
					if (item.getValue().equals(str)) {
						disableUndo = true;
						super.setValue( item );
						disableUndo = false;
						return;
					}
				}
			}
			Debug.debug.warning("Bad choice \""+str+"\" in file.");
		} else if( model instanceof SpinnerDateModel ) {
			try {
				// kk is the hour of day from 1 to 24; z is a time zone name.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss z");
				Date date = df.parse( str);
				disableUndo = true;
				super.setValue( date );
				disableUndo = false;
			} catch ( ParseException pe) {
				Debug.debug.warning("Bad date value \""+inFile);
			}
		} else if( getValue() instanceof Integer ) {
			try {
				int value = Integer.parseInt(str);
				disableUndo = true;
				super.setValue( value );
				disableUndo = false;
			} catch ( NumberFormatException nfe) {
				Debug.debug.warning("Bad integer value \""+inFile);
			}
		} else if( getValue() instanceof Double ) {
			try {
				double value = Double.parseDouble(str);
				disableUndo = true;
				super.setValue( value );
				disableUndo = false;
			} catch ( NumberFormatException nfe) {
				Debug.debug.warning("Bad double value \""+inFile);
			}
		}
	}

}
