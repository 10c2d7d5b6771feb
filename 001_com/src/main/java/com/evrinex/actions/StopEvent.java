package com.evrinex.actions;

import java.util.EventObject;

/**
 * a class for telling the actions that they should stop executing.
 *
 */
public class StopEvent extends EventObject {

	/**
	 * Workflow passes its delegate as the source.
	 */
	public StopEvent(Object source) {
		super(source);
	}
	
}
