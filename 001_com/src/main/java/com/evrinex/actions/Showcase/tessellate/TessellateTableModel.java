package com.evrinex.actions.Showcase.tessellate;

import javax.swing.table.DefaultTableModel;

/**
 * TessellateTableModel defines the table model for the table in {@link InputOptionsDialog}.
 * 
 */
public class TessellateTableModel extends DefaultTableModel {

	/**
	 * Constructor for a TessellateTableModel.
	 * 
	 * @param initialValues The default values.
	 */
	public TessellateTableModel(Object[] initialValues) {
		// The table starts with a single row holding initialValues under the two columns "First"
		// and "Second".
		super(new Object[][] { initialValues }, new Object[] { "First", "Second" });
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.DefaultTableModel#isCellEditable(int, int)
	 */
	@Override
	public boolean isCellEditable(int row, int col) {
		// Only column 0 of the last row is read-only; every other cell is editable.
		return !(row == getRowCount() - 1 && col == 0);
	}

}
