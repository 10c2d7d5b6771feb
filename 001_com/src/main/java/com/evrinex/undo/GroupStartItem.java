/*
 * Empty marker that Undo puts before a committed group; it groups with any change, and redoing it
 * replays up to the end marker.
 */
package com.evrinex.undo;

/**
 * Start a group of undoable operations.
 *
 */
public class GroupStartItem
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
        return true;
    }


}
