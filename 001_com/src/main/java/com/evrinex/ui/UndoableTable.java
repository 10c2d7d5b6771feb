/*
 * Records finished cell edits and column moves of this table as undoable changes on the undo
 * manager of the nearest UndoRoot ancestor, which is looked up once and then cached. prepareEditor
 * saves the cell and its value before editing starts. removeEditor compares that saved value with
 * the cell afterwards and pushes a cell change only when they differ. columnMoved pushes a move
 * change unless the table is replaying a move itself. The undoing flag marks that replay, so a
 * replayed move is not recorded a second time.
 */
package com.evrinex.ui;

import com.evrinex.undo.Undo;
import com.evrinex.undo.UndoableChange;
import com.evrinex.util.Globals;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A JTable with recordable actions.
 * <P>
 * Changes in content and content position are undoable and redoable.
 * Local selection is ignored.
 *
 */
public class UndoableTable
    extends JTable
{
    //--- Table item / undo type ---------------------------------------
    private class UndoableCellChange
        implements UndoableChange
    {       
        /**
         * Both values are kept until die releases them.
         */
        private Object oldValue, newValue;
        private final int row, col;


        //--- Constructors -------------
        
        public UndoableCellChange( int row, int col, Object oldValue, Object newValue )
        {
            this.row = row;
            this.col = col;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }



        //--- UndoableChange implementation -------------

        public void undo()
        {
            set( oldValue );
        }

        public void redo()
        {
            set( newValue );
        }

        public void die()
        {
            oldValue = null;
            newValue = null;
        }
       
        /**
         * Cell changes never merge and never group, so each edit is committed and undone as a step
         * of its own.
         */
        public boolean merge(UndoableChange item)
        {
            return false;
        }

        public boolean sameGroup(UndoableChange item)
        {
            return false;
        }


       
        //--- Private stuff -------------
        
        private void set( Object value )
        {
            // Setting the model value does not go through the editor, so an open editor is closed
            // first. Its removeEditor records any differing edit before this value overwrites the
            // cell. The cell is then selected alone.
            if ( isEditing() ) removeEditor();
            changeSelection( row, col, false, false );
            // Writing straight to the model records nothing, since only removeEditor and
            // columnMoved push changes.
            setValueAt( value, row, col );
        }
       
    }



    /**
     * Table item / undo type.
     */
    private class UndoableColumnMovedChange
        implements UndoableChange
    {
        private final int from;
        /**
         * The end index is not final because merge extends it to the end of a later consecutive
         * move.
         */
        private int to;
        private JTable parent;


        //--- Constructors -------------
        
        public UndoableColumnMovedChange( int from, int to )
        {
            this.from = from;
            this.to = to;
            this.parent = UndoableTable.this;
        }



        //--- UndoableChange implementation -------------
        
        public void undo()
        {
            // moveColumn makes the column model call columnMoved. The flag keeps that replay from
            // being pushed as a new move. For example, undoing a merged move 1→3 moves column 3
            // back to 1.
            undoing( true );
            parent.moveColumn( to, from );
            undoing( false );
        }

        public void redo()
        {
            undoing( true );
            parent.moveColumn( from, to );
            undoing( false );
        }
       
        public void die()
        {
            parent = null;
        }
        
        /**
         * Any two moves in the same table group together, so Undo keeps a series of moves on its
         * pending stack.
         */
        public boolean sameGroup(UndoableChange item)
        {
            if ( !( item instanceof UndoableColumnMovedChange ) ) return false;
            UndoableColumnMovedChange other = (UndoableColumnMovedChange)item;
            return parent.equals( other.parent );
        }


        public boolean merge( UndoableChange item )
        {
            if ( !( item instanceof UndoableColumnMovedChange ) ) return false;
            final UndoableColumnMovedChange other = (UndoableColumnMovedChange)item;
            // Consecutive moves collapse into one change from the first start to the last end; for
            // example moves 1→2 and 2→3 become one change 1→3. A move of another column, or in
            // another table, stays a change of its own.
            if ( other.from != to || !parent.equals( other.parent ) ) return false;
            to = other.to;
            return true;
        }
    }
   

       
    //--- Constructors -------------------------------------------------

    public UndoableTable()
    {
        // Each constructor differs only in its super call, and each one takes its locale from
        // Globals.
        super();
        setLocale( Globals.getLocale() );
    }



    public UndoableTable(int numRows, int numColumns)
    {
        super( numRows, numColumns );
        setLocale( Globals.getLocale() );
    }



    public UndoableTable(final Object[][] rowData, final Object[] columnNames)
    {
        super( rowData, columnNames );
        setLocale( Globals.getLocale() );
    }



    public UndoableTable(TableModel dm)
    {
        super( dm );
        setLocale( Globals.getLocale() );
    }



    public UndoableTable(TableModel dm, TableColumnModel cm)
    {
        super( dm, cm );
        setLocale( Globals.getLocale() );
    }



    public UndoableTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm)
    {
        super (dm,  cm,  sm );
        setLocale( Globals.getLocale() );
    }



    public UndoableTable(final Vector rowData, final Vector columnNames)
    {
        super( rowData, columnNames );
        setLocale( Globals.getLocale() );
    }



   
    //--- Overrides ----------------------------------------------------
    
    private Undo undo = null;
    /**
     * These hold the cell being edited and its value when editing began. prepareEditor writes them
     * and removeEditor reads them.
     */
    private int undoRow, undoCol;
    private Object undoOld;
   

    public Component prepareEditor(TableCellEditor editor, int row, int column)
    {
        // The old value is read before the editor is installed, so it is the value from before the
        // edit.
        undoOld = getValueAt( row, column );
        undoRow = row;
        undoCol = column;
        return super.prepareEditor(editor,  row,  column);
    }



    public void removeEditor()
    {
        super.removeEditor();
        // The editor is already gone here. The cell holds the stopped edit's value, or the
        // unchanged value when the edit was cancelled, in which case nothing is pushed.
        Object undoNew = getValueAt( undoRow, undoCol );
        // A null result or an equal value is not recorded; for example, editing "5" into "5"
        // pushes nothing.
        if (undoNew != null && !undoNew.equals(undoOld)) {
            // While no manager is found, the lookup is repeated on each later edit.
            if ( undo == null ) undo = Undo.findUndo(this);
            if ( undo != null ) undo.push( new UndoableCellChange( undoRow, undoCol, undoOld, undoNew ) );
        }
        undoOld = null;
    }



    private boolean undoing = false;
    private void undoing( final boolean state ) { undoing = state; }



    public void columnMoved(TableColumnModelEvent e)
    {
        // An event whose two indexes are equal moves nothing and is skipped.
        if ( !undoing && e.getFromIndex() != e.getToIndex() ) {
            if ( undo == null )
                undo = Undo.findUndo(this);
            if ( undo != null )
                undo.push( new UndoableColumnMovedChange( e.getFromIndex(), e.getToIndex() ) );
        }
        // The table's own handling runs in every case, recorded or not.
        super.columnMoved(e);
    }


}
