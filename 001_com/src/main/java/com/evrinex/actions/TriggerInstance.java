package com.evrinex.actions;

import com.evrinex.objects.IOObject;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Map;

import javax.swing.JPanel;

/**
 * the instance of a trigger class
 */
public class TriggerInstance extends NodeInstance implements EventListener {
	private Trigger trigger = null;

	private JPanel panel = null;


	/**
	 * Create an instance of a trigger
	 * 
	 * @param trigger
	 *            the trigger
	 */
	public TriggerInstance(Trigger trigger) {
		this.trigger = trigger;
	}
	
	public String getNodeName () {
		return trigger.getName ();
	}

	/**
	 * {@inheritDoc}
	 */
	public JPanel getPanel() {
		// The panel is fetched once and cached. replaceNode clears it so the new trigger's panel
		// is used.
		if (panel == null && trigger != null) {
			panel = trigger.getPanel();
		}
		return this.panel;
	}
	
	/**
	 * Run the trigger.  This will start the whole workflow to execute
	 */
	public IOObject run (WorkflowDelegate del) {
		// Values are read from the panel at run time, not when the instance is created.
		return runImpl (getValues (), del);
	}

	/**
	 * Run the trigger.  This will start the whole workflow to execute
	 * 
	 * @param values
	 *            the values
	 * @param del A workflow delegate object
	 * @return the output of the trigger
	 */
	IOObject runImpl(Map<String, Object> values, WorkflowDelegate del) {
		IOObject result = null;
		
		// Both events fire even with no trigger, and the result is then null. An exception from
		// the trigger propagates before runEnded fires.
		fireRunStarted ();
		
		if (trigger != null){
			result = trigger.run(values, del);	
		}
		
		fireRunEnded ();
		
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public Map<String, Object> getValues() {
		return trigger == null ? null : trigger.getValues(getPanel());
	}

	/**
	 * {@inheritDoc}
	 */
	public void setValues(Map<String, Object> values) {
		if (trigger != null)
			trigger.setValues(getPanel(), values);
	}
	
	/**
	 * Return the ID associated with the trigger.
	 *
	 * @return The uniqueID assigned to the trigger
	 */
	public String getID() {
		return trigger == null ? null : trigger.getID();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void replaceNode(Node node) {
		if (node instanceof Trigger) {
			// The state is read from the old trigger's panel before the swap, then written into
			// the new panel. A node that is not a Trigger is ignored.
			Map<String,Object> state = getValues();
		
			trigger = (Trigger)node;
			panel = null;
			
			node.setValues(getPanel(), state);
		}	
	}

	/**
	 * pass on any events we get to the underlying trigger
	 * {@inheritDoc}
	 */
	public void eventReceived(EventObject e) {
		// Forwards the event unchanged; a placeholder has no trigger to forward to.
		if (trigger != null)
			trigger.eventReceived(e);
	}
	
	private TriggerInstance () {} // this class cannot be constructed without a trigger
}
