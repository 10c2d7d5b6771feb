package com.evrinex.undo;

import java.util.ArrayList;

/**
 * Stack of undoable changes with a stack pointer and an optional checkpoint.
 *
 */
public class Stack
{
    /**
     * Items below stackPointer can be undone and items at or above it can be redone. A checkpoint
     * of -1 means no mark is set.
     */
    private final ArrayList<UndoableChange> stack = new ArrayList<UndoableChange>();
    private int stackPointer = 0;
    private int checkpoint = -1;



   
   
   
    //--- Truncation ---------------------------------------------------
   
    public void truncate()
    {
        // A checkpoint above the pointer refers to items that are about to be discarded, so it is
        // cleared.
        if ( checkpoint > stackPointer )
            checkpoint = -1;
        // Items are removed from the top down so the indices stay valid. Each discarded item gets
        // die.
        for ( int i = stack.size() - 1; i >= stackPointer; i-- ) {
            final UndoableChange t = stack.get( i );
            t.die();
            stack.remove( i );
        }
    }

       
   
    //--- API ----------------------------------------------------------
   
    public void push( final UndoableChange item )
    {
        if ( item == null ) return;
       
        // truncate the end of the stack if necessary
        if ( stackPointer != stack.size() )
            truncate();
       
        if ( checkpoint > stackPointer )
            checkpoint = -1;
       
        // try to merge the item with the previous item
        UndoableChange top = peek();
        // Only an item of the same class as the top may merge. A merged item is absorbed by the
        // top and is then told to die.
        if ( top != null && item.getClass().equals( top.getClass() ) ) {
            if ( top.merge( item ) ) {
                item.die();
                return;
            }
        }
       
        // merge did not happen, add item
        stack.add( item );
        stackPointer++;
    }



    public UndoableChange peek()
    {
        if ( stackPointer > 0 )
            return stack.get( stackPointer - 1 );
        return null;
    }



    public UndoableChange pop()
    {
        if ( stackPointer > 0 ) {
            // The item is kept on the stack so unpop can return it.
            stackPointer--;
            return stack.get( stackPointer );
        }
        return null;
    }



    public UndoableChange unpop()
    {
        if ( stackPointer != stack.size() ) {
            UndoableChange item = stack.get( stackPointer );
            stackPointer++;
            return item;
        }
        return null;
    }



    public void clear()
    {
        checkpoint = -1;
        stackPointer = 0;
        // Unlike empty, this calls die on every item, because the pointer is reset before
        // truncating.
        truncate();
    }



    public void empty()
    {
        checkpoint = -1;
        stackPointer = 0;
        // Drops the items without calling die; used when the items have passed to another stack
        // that still owns them.
        stack.clear();
    }



    public void add( final Stack other )
    {
        assert( other != null );
        if ( other.stack.isEmpty() )
            return;
        // As in push, the items that could be redone are discarded first.
        if ( stackPointer != stack.size() )
            truncate();
        if ( checkpoint > stackPointer )
            checkpoint = -1;
        stack.addAll( other.stack );
        // The checkpoint of the other stack is shifted by this pointer and, being the newer mark,
        // replaces this one. For example, a pointer of 3 and another checkpoint of 1 give a
        // checkpoint of 4.
        if ( other.checkpoint != -1 )
            checkpoint = stackPointer + other.checkpoint;
        // All added items become undoable.
        stackPointer = stack.size();
    }



    public boolean canPop()
    {
        return stackPointer > 0;
    }



    public boolean canUnpop()
    {
        return stackPointer < stack.size();
    }



    public int size()
    {
        return stack.size();
    }



    public void mark()
    {
        checkpoint = stackPointer;
    }



    public boolean atMark()
    {
        return checkpoint == stackPointer;
    }



    public void printStack()
    {
        System.out.println( "\nStack dump: stackPointer = " + stackPointer );
        for ( int i = 0; i < stack.size(); i++ ) {
            UndoableChange t = stack.get( i );
            System.out.print( t.getClass().getName() );
            if ( i == stackPointer )
                System.out.print( " <-- next unpop" );
            if ( i == checkpoint )
                System.out.print( " *" );
            System.out.println("");
        }
    }


   
}
