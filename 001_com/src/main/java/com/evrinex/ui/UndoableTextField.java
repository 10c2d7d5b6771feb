package com.evrinex.ui;

import com.evrinex.undo.Undo;
import com.evrinex.undo.UndoRoot;
import com.evrinex.undo.UndoableChange;
import com.evrinex.util.Globals;

import java.awt.Component;

import javax.swing.JTextField;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoableEdit;

/**
 * Undoable text field.
 *
 */
public class UndoableTextField
    extends JTextField
{
    //--- Text item / undo type ----------------------------------------

    private static class UTFUC
        implements UndoableChange
    {       
        /**
         * Adapts a document edit of the field to the undo manager's change interface.
         */
        protected UndoableEdit edit = null;
        private final UndoableTextField parent;


        //--- Constructors -------------
        
        public UTFUC( UndoableEdit edit, final UndoableTextField parent )
        {
            this.edit = edit;
            this.parent = parent;
        }



        //--- UndoableChange implementation -------------
        
        public void undo()
        {
            edit.undo();
        }

        public void redo()
        {
            edit.redo();
        }

        public void die()
        {
            // The Swing edit is released along with the reference, so this change cannot be
            // replayed afterwards.
            edit.die();
            edit = null;
        }

        public boolean merge( UndoableChange item )
        {
            return false;
        }

        public boolean sameGroup( UndoableChange item )
        {
            if ( !( item instanceof UTFUC ) ) return false;
            final UTFUC other = (UTFUC)item;
            // Two changes belong together only when they come from the same field. A change from
            // any other source ends the pending batch.
            return parent.equals( other.parent );
        }


    }

   
    /**
     * Constructs a new TextField initialized with the specified text.  A
     * default model is created and the number of columns in 0.
     *
     * @param text the text to be displayed, or null
     */
    public UndoableTextField(String text)
    {
        super( text );
        setLocale( Globals.getLocale() );
        // Every constructor registers the listener, so each edit to the document is offered to the
        // undo manager.
        addListeners();
    }



    /**
     * Constructs a new empty TextField with the specified number of
     * columns.
     * A default model is created and the initial string is set to
     * <code>null</code>.
     *
     * @param size  the number of columns to use to calculate
     *   the preferred width; if <code>size</code> is set to zero, the
     *   preferred width will be whatever naturally results from
     *   the component implementation
     */
    public UndoableTextField(int size)
    {
        super( size );
        setLocale( Globals.getLocale() );
        addListeners();
    }



    /**
     * Constructs a new TextField initialized with the specified text and
     * columns.  A default model is created.
     *
     * @param text the text to be displayed, or <code>null</code>
     * @param size  the number of columns to use to calculate
     *   the preferred width; if <code>size</code> is set to zero, the
     *   preferred width will be whatever naturally results from
     *   the component implementation
     */
    public UndoableTextField(String text, int size)
    {
        super( text, size );
        setLocale( Globals.getLocale() );
        addListeners();
    }



    private Undo undo = null;



    /**
     * Searches from this field up to the nearest UndoRoot ancestor and caches its undo manager.
     * The result is null when there is none.
     */
    private Undo findUndo()
    {
        Component component = this;
        undo = null;
        while ( component != null && undo == null ) {
            if ( component instanceof UndoRoot ) {
                undo = ((UndoRoot)component).getUndoObject();
            }
            component = component.getParent();
        }
        return undo;
    }



    private void addListeners()
    {
        getDocument().addUndoableEditListener(
            new UndoableEditListener()
            {
                public void undoableEditHappened( UndoableEditEvent e )
                {
                    // Nothing is recorded while no undo manager can be found; a later edit tries
                    // the lookup again.
                    if ( undo != null || findUndo() != null ) {
                        undo.push( new UTFUC( e.getEdit(), UndoableTextField.this ) );
                    }
                }
            }
        );
    }


}
