package com.evrinex.util;

import java.util.LinkedList;

/**
   Used to synchronize using Lock.lock() instead of synchronized() {}.  It's
   nice to have names for things.
 */
public class Lock {
    // *****************************************************************
    /** The lock keys for Lock. */
    public static class Key {
	private final Lock lock;

	/** Prevent this from being created by normal means. */
	protected Key(Lock lock) { this.lock = lock; }
	
	/** unlock the Lock using this key. */
	public void unlock() { lock.returnKey(this); }
	
	/** Return the lock. */
	protected Lock getLock() { return lock; }
    };

    /**
     * Free keys. Threads that found no key wait in queue in arrival order.
     */
    private final LinkedList<Key> keys = new LinkedList<Key>();
    private final LinkedList<Thread> queue = new LinkedList<Thread>();

    // *****************************************************************
    /**
       Creates a new Lock.
       @param numKeys The number of keys this Lock should have.
     */
    public Lock(int numKeys) {
	// With numKeys of 0 or less there are no keys, and getKey blocks until interrupted.
	for(int i = 0; i < numKeys; i++) keys.add(new Key(this));
    }

    // *****************************************************************
    /**
       Gets a rentable key for using this lock.  If one is not available,
       wait() on it until one is.
       @return A usable key, or null if interrupted while waiting.
     */    
    public Key getKey() {
	Thread currentThread = Thread.currentThread();
	synchronized(this) {
	    // A caller that finds a free key takes it at once without joining the queue, even while
	    // queued threads have not yet woken.
	    if(keys.isEmpty()) {
		queue.addLast(currentThread);
		do {
		    try {
			wait();
		    } catch(InterruptedException ie) {
			/* Remove this thread from the queue, and let the next one look again. */
			queue.remove(currentThread);
			notifyAll();
			return null;
		    }
		} while(!queue.getFirst().equals(currentThread) || keys.isEmpty());
		queue.removeFirst();
		// The next thread in the queue may find a key left over.
		notifyAll();
	    }
	    return keys.removeFirst();
	}
    }

    // *****************************************************************
    /** Convenience method for synchronized blocks. */
    public Key lock() { return getKey(); }

    // *****************************************************************
    /**
       Returns the given key to the locks pool and notify's all waiting to try
       and get a lock.
       @param key The key to return.
     */
    public void returnKey(Key key) {
	// A key from another Lock is ignored. The lock field is final, so this test needs no monitor.
	if(key.getLock() != this) return;
	synchronized(this) {
	    keys.addLast(key);
	    notifyAll();
	}
    }
};
