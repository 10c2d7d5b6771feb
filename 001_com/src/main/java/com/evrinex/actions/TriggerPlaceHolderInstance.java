package com.evrinex.actions;

import com.evrinex.util.Text;

import java.util.Map;

import javax.swing.JPanel;

/**
 * a place holder for when a workflow is asked for a trigger that is not present
 */
class TriggerPlaceHolderInstance extends TriggerInstance {
	private JPanel panel = null;
	private Map<String,Object> state = null;
	private final String id;
	
	public TriggerPlaceHolderInstance (String id) {
		// With no trigger, run fires its events and returns null.
		super (null);
		this.id = id;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Map<String,Object> getValues () {
		// Holds the options in memory so that saving the workflow writes back the same values
		// under the same id.
		return state;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setValues (Map<String,Object> map) {
		state = map;
	}	
	
	/**
	 * {@inheritDoc}
	 */
	public String getID () {
		return id;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getNodeName() {
		return Text.get("placeholder");
	}

	/**
	 * {@inheritDoc}
	 */
	public JPanel getPanel () {
		// An empty panel, created on first use and reused afterwards.
		if (panel == null)
			panel = new JPanel ();
		return panel;
	}

}
