package com.evrinex.undo;

/**
 * Interface to an object that owns a com.evrinex.undo.Undo object.
 *
 */
public interface UndoRoot
{
   
    /**
     * Lookups of an undo manager stop at the first ancestor component that implements this
     * interface.
     */
    public Undo getUndoObject();
   
   
   
}
