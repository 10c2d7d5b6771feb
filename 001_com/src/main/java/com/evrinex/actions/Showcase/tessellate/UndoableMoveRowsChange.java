package com.evrinex.actions.Showcase.tessellate;

import com.evrinex.undo.UndoableChange;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * UndoableMoveRowsChange is an {@link UndoableChange} for moving a contiguous group of rows.
 * 
 * @see UndoableChange
 * 
 */
public class UndoableMoveRowsChange implements UndoableChange {

	/**
	 * The table being edited.
	 */
	private JTable table = null;

	/**
	 * The DefaultTableModel for the table.
	 */
	private DefaultTableModel model = null;

	/**
	 * The starting row index.
	 */
	private final int src;

	/**
	 * The number of rows being moved.
	 */
	private final int num;

	/**
	 * The starting destination row index for the moved rows.
	 */
	private final int dst;

	/**
	 * Constructor for a new UndoableMoveRowsChange.
	 * 
	 * @param table The table being edited.
	 * @param model The model for the table.
	 * @param src The old starting index of the rows.
	 * @param dst The new starting index for the rows.
	 */
	public UndoableMoveRowsChange(JTable table, DefaultTableModel model, int[] src, int dst) {
		this.table = table;
		this.model = model;
		// Only the first index and the count are kept, so src must hold contiguous ascending rows;
		// an empty array throws here.
		this.src = src[0];
		this.num = src.length;
		this.dst = dst;
	}
	
	/**
	 * Dropping the references means undo or redo must never be called after die.
	 */
	public void die() {
		this.table = null;
		this.model = null;
	}

	public boolean merge(UndoableChange item) {
		return false;
	}

	public boolean sameGroup(UndoableChange item) {
		return false;
	}

	public void redo() {
		// Any open edit is committed and the selection cleared before rows shift, so neither lands
		// on a moved row.
		table.editingStopped(null);
		table.clearSelection();
		// moveRow puts row src at dst; e.g. src 2, num 3, dst 5 moves rows 2..4 to 5..7.
		model.moveRow(src, src + num - 1, dst);
	}

	public void undo() {
		table.editingStopped(null);
		table.clearSelection();
		// The reverse move: with the same numbers, rows 5..7 go back to start at 2.
		model.moveRow(dst, dst + num - 1, src);
	}
}
