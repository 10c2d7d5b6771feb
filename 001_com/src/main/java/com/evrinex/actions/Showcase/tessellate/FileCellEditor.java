package com.evrinex.actions.Showcase.tessellate;

import com.evrinex.ui.UndoableFilePanel;
import com.evrinex.util.Text;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * FileCellEditor defines an editor for the file name cells of the tessellation table: the file
 * name with a button next to it that chooses the file.
 */
public class FileCellEditor extends AbstractCellEditor implements TableCellEditor {

	/**
	 * The panel that edits the file name. The table keeps its own undo history, so the panel's
	 * text field is not undoable.
	 */
	private final UndoableFilePanel panel = new UndoableFilePanel(Text.get("browse"), false);

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.CellEditor#getCellEditorValue()
	 */
	public Object getCellEditorValue() {
		return panel.getFilename();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable,
	 * java.lang.Object, boolean, int, int)
	 */
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		panel.setFilename(value == null ? "" : value.toString());
		return panel;
	}
}
