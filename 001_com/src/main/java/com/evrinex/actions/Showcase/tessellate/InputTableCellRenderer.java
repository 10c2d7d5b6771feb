package com.evrinex.actions.Showcase.tessellate;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * InputTableCellRenderer is a table cell renderer for the table in the
 * {@link InputOptionsDialog}. This renders an ordinary table cell but it makes the file name
 * appear to be grayed out if it is disabled.
 * 
 */
public class InputTableCellRenderer extends DefaultTableCellRenderer {

	/**
	 * The original foreground color of a label.
	 */
	private static final Color originalForeground = UIManager.getColor("Label.foreground");

	/**
	 * The gray color for disabled text.
	 */
	private static final Color disabledText = UIManager.getColor("Label.disabledForeground");

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
	 * java.lang.Object, boolean, boolean, int, int)
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int col) {
		Component component = super.getTableCellRendererComponent(table, value, isSelected,
				hasFocus, row, col);

		// Column 0 of the model row holds the enabled flag; a non-Boolean there leaves the colors
		// the superclass chose.
		Object enabled = table.getModel().getValueAt(row, 0);
		if (!(enabled instanceof Boolean)) {
			return component;
		}

		// The foreground is set in both branches because one component paints every cell, so a
		// gray left by a disabled row would carry over.
		if ((Boolean) enabled) {
			component.setForeground(originalForeground);
		} else {
			component.setForeground(disabledText);
		}

		return component;
	}
}
