/*
 * Keeps a main stack of committed changes and a current stack of pending ones, and undoes or
 * redoes across both. A pushed change first tries to merge with the top pending change, then to
 * group with it. If both fail, the pending changes are committed to the main stack, with start and
 * end markers when there is more than one. Undo takes from the pending stack first, and redo takes
 * from the main stack first, because pending changes are the newest. startGroup and endGroup nest,
 * and while they are open, commit, undo and redo do nothing. Listeners are told when the state
 * reaches or leaves the mark.
 */
package com.evrinex.undo;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * Undo manager keeping committed changes on a main stack and pending
 * changes on a current stack.
 *
 */
public class Undo
{

    //--- Event mechanism ----------------------------------------------

    private final List<UndoChangeListener> listeners = new ArrayList<UndoChangeListener>();
   

 
    //--- Data ---------------------------------------------------------

    private final Stack mainStack = new Stack();
    private final Stack currentStack = new Stack();
    /**
     * While false, push drops every change; enable sets it.
     */
    private boolean pushEnabled = true;
   
   
   
    //--- API ----------------------------------------------------------

    public void push( final UndoableChange item )
    {
        if ( !pushEnabled || item == null )
            return;
        // The mark state is read before anything changes, so that leaving the mark can be reported
        // afterwards.
        final boolean visitingMark = atMark();
       
        // truncate if necessary
        if ( currentStack.canUnpop() )
            currentStack.truncate();
        // A new change discards whatever could still be redone on either stack.
        if ( mainStack.canUnpop() )
            mainStack.truncate();
       
        // if the current stack is not empty
        if ( currentStack.canPop() ) {
           
            // try to merge item with top of current stack
            UndoableChange top = currentStack.peek();
            // Only changes of the same class may merge, and the merged item dies because top now
            // holds its effect. Otherwise sameGroup decides whether the item joins the pending
            // changes or whether commit closes them first.
            if ( top != null && item.getClass().equals( top.getClass() ) ) {
                if ( top.merge( item ) ) {
                    item.die();
                    return;
                }
            }
           
            // try to group item with top of current stack
            // if that fails, close the current stack
            if ( !top.sameGroup( item ) )
                commit( true );
        }
       
        // push item on to the top of the current stack
        currentStack.push( item );
        if ( visitingMark )
            fireMarkLeft();
    }



    public void commit( boolean group )
    {
        // Inside a group nothing is committed; the outermost endGroup commits instead.
        if ( grouping() ) return;
        // Pending changes that were undone are dropped, not committed as done.
        if ( currentStack.canUnpop() )
            currentStack.truncate();
        // A single change is committed without markers. Three pending edits become five items:
        // start, the three edits, and end.
        if ( currentStack.size() == 1 ) {
            mainStack.add( currentStack );
        } else if ( currentStack.size() > 1 ) {
            if ( group )
                mainStack.push( new GroupStartItem() );
            mainStack.add( currentStack );
            if ( group )
                mainStack.push( new GroupEndItem() );
        }
        // The items now belong to the main stack, so they are dropped here without die, unlike
        // clear.
        currentStack.empty();
    }



    public void enable( boolean enable )
    {
        pushEnabled = enable;
    }



    public void clear()
    {
        // clear calls die on every change in both stacks and removes the marks.
        mainStack.clear();
        currentStack.clear();
    }



    public boolean canUndo()
    {
        return mainStack.canPop() || currentStack.canPop();
    }



    public boolean canRedo()
    {
        return mainStack.canUnpop() || currentStack.canUnpop();
    }



    /**
     * Nesting depth of startGroup calls.
     */
    private int inGroup = 0;



    private boolean grouping()
    {
        return inGroup > 0;
    }



    public void startGroup()
    {
        inGroup++;
    }



    public void endGroup()
    {
        // Only the closing call that returns the depth to zero commits; two starts need two ends.
        inGroup--;
        if ( inGroup == 0 )
            commit( true );
    }



    public void undo()
    {
        if ( grouping() ) return;
        final boolean visitingMark = atMark();
        if ( currentStack.canPop() ) {
            final UndoableChange item = currentStack.pop();
            item.undo();
            // An insignificant change is undone together with the change below it, repeating until
            // a significant change or an empty stack.
            if ( item instanceof InsignificantUndoableChange )
                undo();
        } else if ( mainStack.canPop() ) {
            final UndoableChange item = mainStack.pop();
            if ( item instanceof GroupEndItem ) {
                // Popping an end marker undoes the whole group as one step.
                undoGroup();
            } else if ( item != null ) {
                item.undo();
                if ( item instanceof InsignificantUndoableChange )
                    undo();
            }
        }
        // A step that starts on the mark reports leaving it, and a step that lands on the mark
        // reports visiting it.
        if ( visitingMark )
            fireMarkLeft();
        else if ( atMark() )
            fireMarkVisited();
    }



    private void undoGroup()
    {
        UndoableChange item = null;
        // Each undo call takes one change or one nested group. Once the start marker is on top, it
        // is popped without effect. For start, A, B, end: B is undone, then A, then start is
        // popped.
        do {
            undo();
            item = mainStack.peek();
        } while ( item != null && !( item instanceof GroupStartItem ) );
        if ( item instanceof GroupStartItem )
            mainStack.pop();
    }



    public void pop()
    {
        // Moves back over the same items as undo but calls undo on none of them.
        boolean visitingMark = atMark();
        if ( currentStack.canPop() ) {
            final UndoableChange item = currentStack.pop();
            if ( item instanceof InsignificantUndoableChange )
                pop();
        } else if ( mainStack.canPop() ) {
            final UndoableChange item = mainStack.pop();
            if ( item instanceof GroupEndItem ) {
                popGroup();
            } else if ( item instanceof InsignificantUndoableChange )
                pop();
        }
        if ( visitingMark )
            fireMarkLeft();
        else if ( atMark() )
            fireMarkVisited();
    }



    private void popGroup()
    {
        UndoableChange item = null;
        do {
            pop();
            item = mainStack.peek();
        } while ( item != null && !( item instanceof GroupStartItem ) );
        if ( item instanceof GroupStartItem )
            mainStack.pop();
    }



    public void redo()
    {
        if ( grouping() ) return;
        final boolean visitingMark = atMark();
        if ( mainStack.canUnpop() ) {
            // A start marker redoes its whole group.
            UndoableChange item = mainStack.unpop();
            if ( item instanceof GroupStartItem ) {
                redoGroup();
            } else if ( item != null ) {
                item.redo();
                if ( item instanceof InsignificantUndoableChange )
                    redo();
            }
        } else if ( currentStack.canUnpop() ) {
            final UndoableChange item = currentStack.unpop();
            item.redo();
            if ( item instanceof InsignificantUndoableChange )
                redo();
        }
        if ( visitingMark )
            fireMarkLeft();
        else if ( atMark() )
            fireMarkVisited();
    }



    private void redoGroup()
    {
        UndoableChange item = null;
        // Each redo call moves one item forward, stopping once the end marker has been redone.
        // After start come A, B and the end marker, which has no effect.
        do {
            redo();
            item = mainStack.peek();
        } while ( item != null && !( item instanceof GroupEndItem ) );
    }



    public void printUndoStack()
    {
        mainStack.printStack();
        currentStack.printStack();
    }



    public void mark()
    {
        // Ending and restarting one level of grouping lets a single-level group commit, so the
        // mark goes on an empty pending stack. The group depth is the same afterwards.
        boolean wasGrouping = false;
        if ( grouping() ) {
            wasGrouping = true;
            endGroup();
        }
        // Committing carries the mark to the main stack through Stack.add, shifted by the items
        // already there.
        currentStack.mark();
        if ( wasGrouping )
            startGroup();
        fireMarkVisited();
    }



    public boolean atMark()
    {
        // The pending changes come after the committed ones: a mark on the pending stack holds
        // only while every committed change is done, and one on the main stack only while no
        // pending change is.
        return ( currentStack.atMark() && !mainStack.canUnpop() )
            || ( mainStack.atMark() && !currentStack.canPop() );
    }


   
    //--- Event mechanism implementation -------------------------------
   
    public void addUndoChangeListener(final UndoChangeListener listener)
    {
        assert(listener != null);
        // The same lock guards adding, removing and firing.
        synchronized (listeners) { listeners.add(listener); }
    }
   
   
   
    public void removeUndoChangeListener(final UndoChangeListener listener)
    {
        assert(listener != null);
        synchronized (listeners) { listeners.remove(listener); }
    }
   
   
   
    protected void fireMarkVisited()
    {
        // One event object is shared by every listener.
        final UndoChangeEvent e = new UndoChangeEvent(this);
        synchronized (listeners)
        {
            for (UndoChangeListener listener : listeners)
                listener.markVisited(e);
        }
    }
   
   
   
    protected void fireMarkLeft()
    {
        final UndoChangeEvent e = new UndoChangeEvent(this);
        synchronized (listeners)
        {
            for (UndoChangeListener listener : listeners)
                listener.markLeft(e);
        }
    }



    //--- Utility stuff ------------------------------------------------

    public static Undo findUndo( final Component c )
    {
        // Returns the undo manager of the nearest UndoRoot ancestor that has one, or null if no
        // ancestor does.
        Component component = c;
        Undo undo = null;
        // The component itself is checked before its parents.
        while ( component != null && undo == null ) {
            if ( component instanceof UndoRoot ) {
                undo = ((UndoRoot)component).getUndoObject();
            }
            component = component.getParent();
        }
        return undo;
    }


}
