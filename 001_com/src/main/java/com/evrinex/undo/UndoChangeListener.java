package com.evrinex.undo;

import java.util.EventListener;

/**
 * Listener notified when an Undo object's mark is visited or left.
 *
 */
public interface UndoChangeListener
extends EventListener
{
    /**
     * markVisited fires when an action lands on the mark; markLeft fires when an action moves away
     * from it.
     */
    public void markVisited(final UndoChangeEvent event);

    public void markLeft(final UndoChangeEvent event);

}
