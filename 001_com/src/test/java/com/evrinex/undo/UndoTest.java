package com.evrinex.undo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The editor's undo history: what undo and redo revert, and whether the content is the one saved
 * (the mark set on save, which the window title and the Save item follow).
 */
public class UndoTest {
	/** The content: a count that each change raises by one. */
	private int count = 0;

	private UndoableChange change() {
		count++;
		return new UndoableChange() {
			public void undo() {
				count--;
			}

			public void redo() {
				count++;
			}

			public void die() {
			}

			public boolean merge(UndoableChange item) {
				return false;
			}

			public boolean sameGroup(UndoableChange item) {
				return false;
			}
		};
	}

	/** A group with nothing in it, as a paste of nothing makes: it commits the pending changes. */
	private static void emptyGroup(Undo undo) {
		undo.startGroup();
		undo.endGroup();
	}

	@Test
	public void anUndoneChangeStaysUndoneWhenThePendingChangesAreCommitted() {
		Undo undo = new Undo();
		undo.push(change());
		undo.undo();
		emptyGroup(undo);
		undo.undo();
		assertEquals(0, count);
		assertFalse(undo.canRedo());
	}

	@Test
	public void theMarkIsTheLastSaveAndLeftByUndoingCommittedChanges() {
		// Saved with nothing pending, then a committed change undone.
		Undo undo = new Undo();
		undo.push(change());
		emptyGroup(undo);
		undo.mark();
		undo.undo();
		assertFalse(undo.atMark());

		// Saved twice, each save committed: the second save is the one kept.
		undo = new Undo();
		undo.push(change());
		undo.mark();
		emptyGroup(undo);
		undo.push(change());
		undo.mark();
		emptyGroup(undo);
		assertTrue(undo.atMark());
		undo.undo();
		assertFalse(undo.atMark());
	}

	@Test
	public void addingAStackDropsTheChangesThatCouldBeRedone() {
		UndoableChange a = change(), b = change(), c = change();
		Stack stack = new Stack(), other = new Stack();
		stack.push(a);
		stack.push(b);
		stack.pop();
		other.push(c);
		stack.add(other);
		assertSame(c, stack.pop());
		assertSame(a, stack.pop());
		assertFalse(stack.canPop());
	}
}
