package com.evrinex.actions.Showcase.tessellate;

import java.awt.Color;
import java.awt.Component;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * PatternCellRenderer is a {@link TableCellRenderer} for editable patterns in a table. This renders
 * a label, but if the pattern in the label is invalid, marks the label in red.
 *
*/

public class PatternCellRenderer extends DefaultTableCellRenderer {

	/**
	 * The original background color of a label.
	 */
	private Color originalBackground = null;

	/**
	 * The original foreground color of a label.
	 */
	private Color originalForeground = null;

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
		// Only String values are checked; anything else keeps the default rendering.
		if (value instanceof String) {
			// The background is captured only from an unselected cell, since a selected cell
			// carries the selection color; both colors are captured once and reused.
			if (originalBackground == null && !isSelected) {
				originalBackground = component.getBackground();
			}
			if (originalForeground == null) {
				originalForeground = component.getForeground();
			}
			try {
				// Compiling only tests the syntax; the Pattern itself is discarded.
				Pattern.compile((String) value);
				if (isSelected) {
					component.setForeground(originalForeground);
				} else {
					component.setForeground(originalForeground);
					component.setBackground(originalBackground);
				}
			} catch (PatternSyntaxException pse) {
				// A selected invalid pattern shows red text on the selection color; an unselected
				// one keeps normal text on a pink background.
				if (isSelected) {
					component.setForeground(Color.RED);
				} else {
					component.setForeground(originalForeground);
					component.setBackground(Color.PINK);
				}
			}
		}

		return component;
	}
}
