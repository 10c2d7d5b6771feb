package com.evrinex.undo;

/**
 * Interface for items in the undo stack that do not represent important data changes.
 * <P>
 * When such an item is undone, redone or popped, the next item on the
 * undo stack is handled as well.
 */
public interface InsignificantUndoableChange
{
   
   
   
}
