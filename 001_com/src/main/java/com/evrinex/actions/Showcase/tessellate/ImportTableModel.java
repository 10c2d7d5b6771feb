package com.evrinex.actions.Showcase.tessellate;

import javax.swing.table.DefaultTableModel;

/** 
 * A table model with three columns whose editability depends on the
 * value in the first column.
 */
public class ImportTableModel extends DefaultTableModel {
    /**
     * Initializes the custom table model to three columns.
     * @param initialValues An array of Objects corresponding to each row's parameters.
     */
    public ImportTableModel(Object[][] initialValues) {
    	// These are the three column headers. Each inner array of initialValues is one row.
    	super(initialValues,new Object[]{"First","Second","Third"});
    }
    
    /**
     * Cells in the first column are always editable and cells in the second
     * column never are.  Other cells are editable only if the first column of
     * the row holds Boolean true.
     * @param row The row indicated.
     * @param col The column indicated.
     * @return True if the cell is allowed to be edited, or false if not.
     */
    public boolean isCellEditable(int row, int col) { 
        if(col==0)
            return true;
        else if(col==1)
            return false;
        else{
            // Columns from index 2 on are editable only when column 0 of the row holds Boolean
            // true. A null or non-Boolean value there makes them read-only.
            Object data=this.getValueAt(row,0);
            if(data instanceof Boolean)
               return ((Boolean)data).booleanValue();
        }
        return false;
    }

    /**
     * Finds the class type of the given column from the value in its first row.
     * @param c The column indicated as an integer.
     * @return The class type.  If the first row's value is boolean, the class
     * will be java.lang.Boolean, etc.
     */
    public Class getColumnClass(int c) {
        // The class comes from row 0, so the model needs at least one row with no null cells, or
        // this call throws. JTable uses the class to pick a renderer, for example a check box for
        // Boolean.
        return getValueAt(0,c).getClass();
    }
    
} //end ImportTableModel
