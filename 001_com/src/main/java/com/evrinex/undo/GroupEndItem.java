/*
 * Empty marker that Undo puts after a committed group; undoing it makes Undo undo back to the
 * start marker.
 */
package com.evrinex.undo;

/**
 * End a group of undoable operations.
 *
 */
public class GroupEndItem
    implements UndoableChange
{
    public void undo() {}
    public void redo() {}
    public void die() {}


    public boolean merge( final UndoableChange item )
    {
        return false;
    }



    public boolean sameGroup( final UndoableChange item )
    {
        return false;
    }


}
