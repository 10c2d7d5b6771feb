package com.evrinex.ui;

import com.evrinex.util.Debug;

import java.awt.Component;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

/**
 * A panel of user interface components such as buttons, sliders, menus etc.
 * Components can be registered under a name so that their values can be
 * read and set as plain values via getOptions() and setOptions().
 */
@SuppressWarnings("serial")
public class Panel extends JPanel {
	/* String for true */
	private static final String TRUE = "true";

	/* The map in which the (name, component) objects are bound */
	private final Map<String, OptionEntry> optionMap;

	/**
	 * Builds a panel for laying out user interface components.
	 */
	public Panel() {
		super();
		optionMap = new HashMap<String, OptionEntry>();
	}

	/**
 	 * Enables or disables all child components of this panel.
	 */
	public void setEnabled(boolean enabled) {
		// Only the direct children are enabled or disabled. The panel's own enabled state is left
		// unchanged.
		final Component [] components= getComponents();
		if (components != null && components.length > 0) {
			for (int i=0; i<components.length; ++i)
				components[i].setEnabled(enabled);
		}
	}

	/**
	 * Add a component to the map under the given name, so that its
	 * value can later be read or set by name.
	 *
	 * @param name 		the value used to identify the component
	 * @param value 	the default value of the component
	 * @param component the component being bound to the name
	 * @see #getOptions()
	 * @see #setOptions(Map)
	 */
	public void addNamedComponent(String name, String value, Component component) {
		// The assert is checked only when assertions are enabled. Registering an existing name
		// replaces the earlier entry.
		assert name != null && name.length() > 0;
		final OptionEntry entry = new OptionEntry(component, value);
		optionMap.put(name, entry);
	}

	/**
	 * Access the named component.
	 *
	 * @param name the string used to register the component
	 * @return the component registered (or null)
	 */
	public Component getNamedComponent(String name) {
		// Null is returned both for an unknown name and for an entry registered with a null
		// component.
		final OptionEntry entry = optionMap.get(name);
		if (entry == null)
			return null;
		return entry.getComponent();
	}

	/**
	 * Copies the table's cell values into an array of strings.
	 */
	private String[][] getTableContent(final JTable table) {
		final int numRows = table.getRowCount(), 
					numCols = table.getColumnCount();
		// Cells holding null are left null in the array.
		final String[][] result = new String[numRows][numCols];

		for (int i=0; i<numRows; i++)
			for (int j=0; j<numCols; j++) {
				final TableModel model = table.getModel();
				final Object obj = model.getValueAt(i, j);
				// ChoiceItem cells yield their stored value, not their label, so the result can be
				// passed back to setOption.
				if (obj instanceof String) 
					result[i][j] = (String)obj;
				else if (obj instanceof ChoiceItem) 
					result[i][j] = ((ChoiceItem)obj).getValue();
				else if (obj != null)
					result[i][j] = obj.toString();
		}
		return result;
	}

	/**
	 * Extracts the current value from a user interface component.
	 * @param component a user interface component
	 * @return an object containing the component's value
	 */
 	private Object getContent(final Component component) {
		// These two types are tested before the generic JTextComponent branch, so if either one is
		// a text component, its typed value is returned rather than its text.
		if (component instanceof UndoableDoubleField) 
			return ((UndoableDoubleField)component).getValue();

		if (component instanceof UndoableIntegerField) 
			return ((UndoableIntegerField)component).getValue();

		if (component instanceof JTextComponent) 
			return ((JTextComponent)component).getText();

		if (component instanceof UndoableFilePanel) 
			return ((UndoableFilePanel)component).getFilename();

		if (component instanceof JComboBox) {
			final Object value = ((JComboBox)component).getSelectedItem();
            if (value instanceof ChoiceItem) {
                final ChoiceItem choice = (ChoiceItem)((JComboBox)component).getSelectedItem();
                return choice.getValue();
            } else
                return value;
		}

		if (component instanceof ButtonPanel) 
			return ((ButtonPanel)component).getText();

		if (component instanceof JCheckBox) 
			return ((JCheckBox)component).isSelected() ? Boolean.TRUE : Boolean.FALSE;

		if (component instanceof UndoableSliderPanel) 
			return ((UndoableSliderPanel)component).getValue();

		if (component instanceof JScrollPane) {
			final JViewport viewport = ((JScrollPane)component).getViewport();
       		// Only the viewport's first child is read. An empty viewport makes getComponent(0)
       		// throw.
       		return getContent(viewport.getComponent(0));
		}

		if (component instanceof JTable) 
			return getTableContent((JTable)component);

		// Integer and Double values are returned as objects and ChoiceItems as their stored value.
		// Dates become text using the default time zone, with hours counted 1 to 24 ("kk").
		if (component instanceof JSpinner) {
			final Object obj = ((JSpinner)component).getValue();
			if (obj instanceof Integer || obj instanceof Double)
				return obj;
			else if (obj instanceof ChoiceItem)
				return ((ChoiceItem)obj).getValue();
			else if (obj instanceof Date) {
				/* return the Date object as an ISO string */
				final DateFormat df= new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss z");
				return df.format((Date)obj);
			} else {
				System.out.println("FIXME: Unknown Spinner model " + obj.getClass());
				return null;
			}
		}

		// Unsupported components still get an entry in getOptions(), with a null value.
		System.out.println("Panel.getContent() can't get value for " + component.getClass());
		return null;
	}

	/**
	 * Tries to set the value for a named option, if it is present.
	 * Each component type needs special handling. The option value passed
	 * is the string used to represent the state of the component.
	 *
	 * @param  name 	the name used to register a component
	 * @param  value 	the string to be mapped to the component state 
	 */
	public void setOption(String name, String value) {
		// Names that were never registered are ignored silently.
		final OptionEntry optionEntry = optionMap.get(name);
		if (optionEntry == null) 
			return;

		// The order of the branches matters: the Undoable subclasses are tested before their
		// generic Swing types. A check box is selected only for the exact string "true"; null or
		// any other text clears it.
		final Component component = optionEntry.getComponent();
		// With no component, the value is just kept on the entry.
		if (component == null) 
			optionEntry.setValue(value);
		else if (component instanceof JTextComponent) 
			((JTextComponent)component).setText(value);
		else if (component instanceof UndoableFilePanel) 
			((UndoableFilePanel)component).setFilename(value);
		else if (component instanceof JComboBox) 
			setSelectedValue((JComboBox)component, value);
		else if (component instanceof ButtonPanel) 
			((ButtonPanel)component).setState(value);
		else if (component instanceof JCheckBox) {
			((JCheckBox)component).setSelected(TRUE.equals(value));
            if (component instanceof UndoableCheckBox) 
                ((UndoableCheckBox)component).update();
		} else if (component instanceof UndoableSliderPanel)
			((UndoableSliderPanel)component).setText(value);
		else if (component instanceof UndoableSpinner) 
			((UndoableSpinner)component).setValue(value);
		else if (component instanceof JSpinner) {
			JSpinner spinner = (JSpinner)component;
			Object obj = spinner.getValue();
			// The conversion follows the type the spinner currently holds. Bad number text throws
			// NumberFormatException, while a date that fails to parse is logged and the spinner
			// keeps its value.
			if (obj instanceof Double) 
	   			spinner.setValue(new Double(value));
			else if (obj instanceof Integer) 
       		 	spinner.setValue(new Integer(value));
			else if (obj instanceof Date) {
				// The format getContent writes.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss z");
				try {
       		 		spinner.setValue(df.parse(value));
				} catch (ParseException e) {
					Debug.debug.severe("Failed to parse " + value);	
					Debug.debug.info(e.getMessage());
				}
			}
		} else 
			System.out.println("Panel.setOption(): can't set value of " + component.getClass()); 
	}

	/**
	 * Fills the named table (or a table inside a scroll pane) with the
	 * given values. Rows and columns are added only if the table has a
	 * DefaultTableModel.
	 *
	 * @param  name 	the name used to register a component
	 * @param  value 	the table of strings to be stored in the table
	 */
	private void setOption(String name, String[][] value) {
		final OptionEntry optionEntry = optionMap.get(name);
		if (optionEntry == null) 
			return;

		final Component component = optionEntry.getComponent();
		if (component == null)
			return;

		JTable table = null;
		// The scroll pane's first viewport child must be a JTable, otherwise the cast throws.
		if (component instanceof JScrollPane) {
			final JViewport viewport = ((JScrollPane)component).getViewport();
			table = (JTable)viewport.getComponent(0);
		} else if (component instanceof JTable) 
			table = (JTable)component;
		if (table == null)
			return;

		DefaultTableModel model = null;
		final TableModel tModel = table.getModel();
		if (tModel instanceof DefaultTableModel)
			model = (DefaultTableModel)tModel;
		// Rows beyond the table's current count are appended only for a DefaultTableModel. For any
		// other model, the remaining rows are dropped.
		for (int i=0; i<value.length; i++) {
			if (i == table.getRowCount()) {
				if (model == null)
					return;
				else 
					model.addRow((Object [])null);
			}

			for (int j=0; j<value[i].length; j++) {
				// In the same way, an extra column is added only for a DefaultTableModel.
				// Otherwise the rest of that row is skipped.
				if (j == table.getColumnCount()) {
					if (model == null)
						break;
					else
						model.addColumn(null);
				}

				// Cells without an editor get the raw string. With an editor, the editor's
				// component type decides how the value is stored. Check box cells store new
				// Boolean(text), which is true only for "true" in any letter case. Other editor
				// types leave the cell unchanged.
				TableCellEditor ed = table.getCellEditor(i,j);
				if (ed == null) 
					tModel.setValueAt(value[i][j], i,j);
				else {
					/* check the editor component type for where/how to store values */
					Component c = ed.getTableCellEditorComponent(table, value[i][j],
																 false, i, j);
					if (c instanceof JTextField || c instanceof UndoableFilePanel) 
						tModel.setValueAt(value[i][j], i, j);
					else if (c instanceof JComboBox) {
						/* find a compatible ChoiceItem child and convert */
						JComboBox cb = (JComboBox)c;

						// Storing the matching ChoiceItem lets the cell show its label. If no item
						// matches, the cell keeps its old value.
						setSelectedValue(cb, value[i][j]);
						final Object obj = getSelectedObject(cb, value[i][j]);
						if (obj != null) 
							tModel.setValueAt(obj, i,j);
					} else if (c instanceof JCheckBox) 
				 		tModel.setValueAt(new Boolean(value[i][j]), i,j);
				}
			}
		}
	}

	/* Finds the combo box item with value specified and sets the selected index */
	private void setSelectedValue(JComboBox cb, String value) {
		for (int i=0; i<cb.getItemCount(); i++) {
			Object obj = cb.getItemAt(i);
			if (obj instanceof ChoiceItem) {
				final ChoiceItem ci = (ChoiceItem)obj;
				// value must not be null. The first matching item wins, and when nothing matches
				// the selection is left as it was.
				if (value.equals(ci.getValue())) {
					cb.setSelectedIndex(i);
					return;
				}
			} else if (value.equals(obj)) {
				cb.setSelectedIndex(i);
				return;
			}
		}
	}

	/* Finds the combo box item with value specified and returns it */
	private Object getSelectedObject(JComboBox cb, String value) {
		for (int i=0; i<cb.getItemCount(); i++) {
			Object obj = cb.getItemAt(i);
			if (obj instanceof ChoiceItem) {
				final ChoiceItem ci = (ChoiceItem)obj;
				// A ChoiceItem matches on its stored value. A plain item matches by equals, and
				// the given string itself is returned.
				if (value.equals(ci.getValue())) 
					return ci;
			} else if (value.equals(obj)) 
				return value;
		}
		return null;
	}

	/**
	 * Assigns the key values from the Map to the objects currently
	 * registered. The objects stored are either String or String[][].
	 *
	 * @param  map 	a table of (name,value) pairs
	 */
	public void setOptions(Map<String, Object> map) {
		// The assert is checked only when assertions are enabled. A null map would then throw in
		// the loop.
		assert map != null;

		for (Map.Entry<String, Object> entry : map.entrySet()) {
			Object object = entry.getValue();

			// Values that are neither String nor String[][] are skipped, including the Boolean
			// that getOptions() returns for a check box.
			if (object instanceof String) 
				setOption(entry.getKey(), (String)entry.getValue());
			else if (object instanceof String[][]) 
				setOption(entry.getKey(), (String[][])entry.getValue());
		}
	}

	/**
	 * Extracts the values for all the currently registered components that
	 * are present and returns them in a map keyed by name.
	 */
	public Map<String, Object> getOptions() {
		final Map<String, Object> map = new HashMap<String, Object>();
		final Set<Map.Entry<String, OptionEntry>> entries = optionMap.entrySet();

		final Iterator<Map.Entry<String, OptionEntry>> iter = entries.iterator();
		while (iter.hasNext()) {
			final Map.Entry<String, OptionEntry> entry = iter.next();
			final String name = entry.getKey();
      		final	OptionEntry optionsEntry = entry.getValue();
      		final Component component = optionsEntry.getComponent();
			// Entries registered without a component are left out, so values kept by setOption on
			// such entries never appear here.
			if (component != null) 
				map.put(name, getContent(component));
		}

		return map;
	}
}
