package com.evrinex.actions;

import com.evrinex.objects.IOObject;

import java.util.Map;

/**
 * A trigger class
 */
public abstract class Trigger extends Node {

	/**
	 * The base class for the trigger
	 * @param id the id of the trigger.
	 * @throws InstantiationException if the node cannot be created
	 */
	public Trigger (String id) throws InstantiationException {
		// An InstantiationException from the Node constructor propagates to the caller.
		super (id);
	}

	/**
	 * Run the trigger.  This will start the whole workflow to execute
	 * 
	 * @param values
	 *            the values
	 * @param input A workflow delegate object
	 *            
	 * @return the output of the trigger
	 */
	public IOObject run(Map<String, Object> values, WorkflowDelegate input) {
		// Public entry point that delegates straight to runImpl. Subclasses supply the behaviour
		// there.
		return runImpl(values, input);
	}
	
	/**
	 * Run the trigger.  This will start the whole workflow to execute
	 * 
	 * @param values
	 *            the values
	 * @param input A workflow delegate object
	 *            
	 * @return the output of the trigger
	 */
	protected abstract IOObject runImpl(Map<String, Object> values, WorkflowDelegate input);
}
