package com.evrinex.actions;

import com.evrinex.objects.IOObject;

/**
 * This class is used by the actions to communicate with the workflow.
 */
public class WorkflowDelegate {
	private final Workflow workflow;
	
	/**
	 * Package-private: one delegate per workflow, created by Workflow itself.
	 */
	WorkflowDelegate (Workflow workflow) {
		this.workflow = workflow;
	}
	
	/**
	 * Return whether a stop was requested or not
	 * @return true if the workflow should terminate its execution
	 */
	public boolean stopRequested () {
		return workflow.stopRequested();
	}
	
	/**
	 * Start this workflow
	 */
	public void trigger () {
		// Runs the actions synchronously on the calling thread with null input. It returns once
		// they finish, stop, or fail.
		trigger (null);
	}
	
	/**
	 * Start this workflow
	 * @param input
	 */
	public void trigger (IOObject input) {
		workflow.trigger(input, this);
	}

}
