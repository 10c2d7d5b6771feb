package com.evrinex.actions;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

/**
 * classes instantiating node will subclass this object to
 * pair the panel with the node
 */
public abstract class NodeInstance implements EventListener{
	
	/**
	 * get the panel associated with this action
	 * @return the action panel
	 */
	public abstract JPanel getPanel();
	
	/**
	 * return the name of the node
	 * @return the name of the node
	 */
	public abstract String getNodeName ();
	
	/**
	 * replace the current node with this one and make sure
	 * the settings are the same.
	 * @param node the node to replace with
	 */
	public abstract void replaceNode (Node node);
	
	/**
	 * @return the values of the panel
	 */
	public abstract Map<String, Object> getValues();
	
	/**
	 * set the values of the panel
	 * 
	 * @param values
	 *            the values
	 */
	public abstract void setValues(Map<String, Object> values);
	
	/**
	 * will get triggered when this node will start running
	 *
	 */
	public static class RunEvent extends EventObject {
		/**
		 * Protected, so only subclasses and this package create it. The source is the node
		 * instance that fires it.
		 */
		protected RunEvent (NodeInstance src) {
			super (src);
		}
	}
	
	/**
	 * A listener for starting/stopping a run from a node instance
	 *
	 */
	public static abstract class RunListener implements EventListener {
		public abstract void runStarted (RunEvent e);
		public abstract void runEnded (RunEvent e);
	}
	
	/**
	 * Kept in registration order. Duplicates are allowed, so a listener added twice is notified
	 * twice, and one remove drops only one copy.
	 */
	private final List<RunListener> runListeners = new ArrayList<RunListener> ();

	/**
	 * Add a run listener
	 * @param l the run listener
	 */
	public void addRunListener (RunListener l) {
		// Null is rejected only when assertions are enabled.
		assert l != null;
		
		runListeners.add (l);
	}
	
	/**
	 * Remove a run listener
	 * @param l the run listener
	 */
	public void removeRunListener (RunListener l) {
		assert l != null;
		
		runListeners.remove (l);
	}
	
	/**
	 * fire the runStarted event
	 */
	protected void fireRunStarted () {
		RunEvent e = new RunEvent (this);
		// Iterates the live list. A listener that adds or removes listeners from inside the
		// callback causes a ConcurrentModificationException.
		for (RunListener l : runListeners) {
			l.runStarted(e);
		}
	}
	
	/**
	 * fire the runEnded event
	 */
	protected void fireRunEnded () {
		RunEvent e = new RunEvent (this);
		for (RunListener l : runListeners) {
			l.runEnded(e);
		}
	}
	
	/**
	 * By default events are ignored. Subclasses override this to forward them.
	 */
	public void eventReceived(EventObject e)
	{
	}
}
