package com.evrinex.actions.Showcase.tessellate;

import com.evrinex.ui.ChoiceItem;
import com.evrinex.util.Text;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

/**
 * InputOptionsEditor defines an editor for the Options cell in the inputs table in
 * {@link InputOptionsDialog}. This is the button the appears in the cell which the user clicks
 * to edit the options. (Wow, the name is confusing!) When the user clicks on the button,
 * the InputOptionsDialog pops up to edit the options.
 */

public class InputOptionsEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

	/**
	 * The button the user clicks to edit the options.
	 */
	private final JButton button = new JButton(Text.get("edit"));

	/**
	 * The action command for the button.
	 */
	private static final String EDIT = "edit";

	/**
	 * The type of input file whose options are being edited.
	 */
	private String type = null;

	/**
	 * The choose options dialog used to edit the options.
	 */
	private final InputOptionsDialog dialog;
	
	/**
	 * Constructor for a new InputOptionsEditor, which sets up the button and adds this
	 * as an action listener.
	 * 
	 * @param dialog The {@link InputOptionsDialog} this is an editor for.
	 */
	public InputOptionsEditor(InputOptionsDialog dialog) {
		// The button is handed back as the editor for every cell, so its action listener is
		// attached only once, here.
		this.dialog = dialog;
		button.setActionCommand(EDIT);
		button.addActionListener(this);
		// With no border and left alignment the button reads like the plain text of the cell.
		button.setBorderPainted(false);
		button.setHorizontalAlignment(SwingConstants.LEFT);
		// Only the left and right margins are zeroed; top and bottom keep the look-and-feel
		// values.
		Insets margin = button.getMargin();
		margin.right = 0;
		margin.left = 0;
		button.setMargin(margin);
	}

	/**
	 * Action listener callback from the button.
	 * 
	 * @param e The {@link ActionEvent}.
	 */
	public void actionPerformed(ActionEvent e) {
		// type stays null until a ChoiceItem has been found for an edited row, so clicks before
		// that do nothing.
		if (type != null && EDIT.equals(e.getActionCommand())) {
			this.dialog.setVisible(true, type);
			//Make the renderer reappear.
			fireEditingStopped();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.CellEditor#getCellEditorValue()
	 */
	public Object getCellEditorValue() {
		// Always the same label text, so stopping an edit writes the button label back into the
		// cell, not option data.
		return Text.get("edit");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable,
	 * java.lang.Object, boolean, int, int)
	 */
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// The type comes from column 1 of the row, not from the edited cell; anything but a
		// ChoiceItem keeps the previous type.
		Object typeItem = table.getModel().getValueAt(row, 1);
		if (typeItem instanceof ChoiceItem) {
			this.type = ((ChoiceItem) typeItem).getValue();
		}
		return button;
	}
}
