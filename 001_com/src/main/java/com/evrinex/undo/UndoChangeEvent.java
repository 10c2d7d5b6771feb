package com.evrinex.undo;

import java.util.EventObject;

/**
 * Event fired by an Undo object when its mark is visited or left.
 *
 */
public class UndoChangeEvent
extends EventObject
{
    public UndoChangeEvent(Undo undo)
    {
        // The event source is the undo manager whose mark changed state.
        super(undo);
    }
}
