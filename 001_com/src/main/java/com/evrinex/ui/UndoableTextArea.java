package com.evrinex.ui;

import com.evrinex.undo.Undo;
import com.evrinex.undo.UndoRoot;
import com.evrinex.undo.UndoableChange;
import com.evrinex.util.Globals;

import java.awt.Component;

import javax.swing.JTextArea;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoableEdit;

/**
 * Undoable text area.
 *
 */
public class UndoableTextArea
    extends JTextArea
{
    //--- Text item / undo type ----------------------------------------

    private static class UTAUC
        implements UndoableChange
    {       
        /**
         * Wraps a Swing edit so the undo manager can undo, redo and discard it.
         */
        protected UndoableEdit edit = null;
        private final UndoableTextArea parent;


        //--- Constructors -------------
        
        public UTAUC( UndoableEdit edit, final UndoableTextArea parent )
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
            // The wrapped edit is told to die before the reference is dropped; after this the
            // change must not be undone or redone.
            edit.die();
            edit = null;
        }
       
        public boolean merge( final UndoableChange item )
        {
            return false;
        }

        public boolean sameGroup( final UndoableChange item )
        {
            if ( !( item instanceof UTAUC ) ) return false;
            final UTAUC other = (UTAUC)item;
            // Edits from the same text area join one pending batch, so a run of typing is undone
            // as one group until another component pushes a change.
            return parent.equals( other.parent );
        }


    }

       
    /**
     * Constructs a new TextArea with the specified number of rows and
     * columns.  A default model is created and the initial string is null.
     */
    public UndoableTextArea(int rows, int columns)
    {
        super( rows, columns );
        setLocale( Globals.getLocale() );
        addListeners();
    }



    /**
     * Constructs a new TextArea with the specified text displayed.
     * A default model is created and the number of rows and columns are set
     * to 0.
     *
     * @param text the text to be displayed, or null
     */
    public UndoableTextArea(final String text)
    {
        super( text );
        setLocale( Globals.getLocale() );
        // Only the constructors that take text turn on word wrapping.
        setLineWrap( true );
        setWrapStyleWord( true );
        addListeners();
    }



    /**
     * Constructs a new TextArea.  A default model is created and initialized
     * with the specified text, and with the specified number of rows
     * and columns.
     *
     * @param text the text to be displayed, or null
     * @param rows the number of rows
     * @param columns the number of columns >= 0
     */
    public UndoableTextArea(final String text, int rows, int columns)
    {
        super( text, rows, columns );
        setLocale( Globals.getLocale() );
        setLineWrap( true );
        setWrapStyleWord( true );
        addListeners();
    }



    private Undo undo = null;



    /**
     * Walks up the parent chain and stops at the first UndoRoot. The cached field is reset first,
     * so this returns null when no ancestor is an UndoRoot.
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
                    // findUndo fills the undo field before the push, so the push uses it. Once an
                    // undo manager is found it is reused without a new lookup.
                    if ( undo != null || findUndo() != null ) {
                        undo.push( new UTAUC( e.getEdit(), UndoableTextArea.this ) );
                    }
                }
            }
        );
    }



}
