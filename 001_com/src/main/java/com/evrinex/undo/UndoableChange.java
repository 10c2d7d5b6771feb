package com.evrinex.undo;

/**
 * Interface to a class with undo capability.
 *
 */
public interface UndoableChange
{
    public void undo();
    public void redo();
    public void die();
    /**
     * merge returns true when this item absorbed the argument, and the caller then calls die on
     * the argument. sameGroup decides whether the argument joins the pending batch.
     */
    public boolean merge( final UndoableChange item );
    public boolean sameGroup( final UndoableChange item );
}
