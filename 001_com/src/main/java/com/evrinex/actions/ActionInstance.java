package com.evrinex.actions;

import com.evrinex.objects.IOObject;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Map;

import javax.swing.JPanel;

/**
 * An instance of Action.
 *
 */
public class ActionInstance extends NodeInstance implements EventListener {
	
	private JPanel panel = null;
	private Action action=null;

	/**
	 * Creates an ActionInstance that represents the given Action.
	 * @param action The Action.
	 */
	public ActionInstance(Action action)
	{
		this.action=action;
	}

	/**
	 * @see com.evrinex.actions.NodeInstance#getNodeName()
	 */
	public String getNodeName()
	{
		return action.getName();
	}
	/**
	 * @see com.evrinex.actions.NodeInstance#getPanel()
	 */
	public JPanel getPanel() {
		if (panel == null && action != null)
		{
			panel = action.getPanel();
		}
		return panel;
	}
	
	/**
	 * Rebuilds the panel, reusing the same values that we already had set.
	 */
	public JPanel rebuildPanel()
	{
		if (action != null)
		{
			// The values must be read before the cached panel is cleared. Reading them afterwards
			// would take them from the fresh, unset panel.
			Map<String,Object> state = getValues();
			this.panel=null;
			JPanel panel = getPanel();
			action.setValues(panel,state);
		}
		// This returns the field. With a null action, the previously cached panel is returned
		// untouched.
		return panel;
	}

	/**
	 * Determines if this Action supports an IOObject of the given type.
	 * @param classes The IOObject type to check.
	 * @see com.evrinex.actions.NodeInstance#accepts(java.lang.Class[])
	 */
	public final boolean accepts(Class[] classes)
	{
		return action == null ? false : action.accepts(classes);
	}
	
	/**
	 * Returns the types of IOObject this Action returns.
	 * @see com.evrinex.actions.NodeInstance#getOutputClasses()
	 */
	public Class[] getOutputClasses()
	{
		return action == null ? null : action.getOutputClasses();
	}

	/**
	 * Runs this Action.
	 * @return An output object, or null if no output is made.
	 * @see com.evrinex.actions.NodeInstance#run(com.evrinex.objects.IOObject,
	 * com.evrinex.actions.WorkflowDelegate)
	 */
	public IOObject run(IOObject input, WorkflowDelegate del)
	{
		// Values are read from the panel at run time, so run() sees the current panel settings.
		return runImpl(getValues(), input, del);
	}

	/**
	 * Implemented by subclasses to run this action.
	 * @param vars The variables to use.
	 * @param input The input.
	 * @param del The delegate.
	 * @return An output object, or null if no output is made.
	 * @see com.evrinex.actions.NodeInstance#runImpl(java.util.Map, com.evrinex.objects.IOObject,
	 * com.evrinex.actions.WorkflowDelegate)
	 */
	protected IOObject runImpl(Map<String, Object> vars, IOObject input, WorkflowDelegate del)
	{
		IOObject result = null;
		// Start and end events fire even with a null action. If action.run throws, the end event
		// is not fired.
		fireRunStarted();
		if (action != null)
		{
			result = action.run(vars, input,del);
		}
		fireRunEnded();
		return result;
	}

	/**
	 * Gets the panel options.
	 * @return The panel options, or null.
	 * @see com.evrinex.actions.NodeInstance#getValues()
	 */
	public Map<String, Object> getValues()
	{
		return action == null ? null : action.getValues(getPanel());
	}
	
	/**
	 * Sets the panel options to the given values.
	 * @param map The map to use.
	 * @see com.evrinex.actions.NodeInstance#setValues(java.util.Map)
	 */
	public void setValues(Map<String, Object> map)
	{
		if (action != null)
		{
			action.setValues(getPanel(),map);
		}
	}

	/**
	 * Returns the ID of the Action.
	 * @see com.evrinex.actions.NodeInstance#getID()
	 */
	public String getID()
	{
		if (action == null)
			return null;
		return action.getID();
	}
	
	/**
	 * Resets the internal Node from the provided Node.  This keeps the same 
	 * type of NodeInstance, but updates the XML/ID information to match an 
	 * updated class.
	 */
	public void replaceNode(Node action) {
		if(action instanceof Action)
		{
			// State is taken from the old action's panel before the swap, then applied to the new
			// action's fresh panel. Nodes that are not Actions are ignored.
			Map<String, Object> state=getValues();
			this.action=(Action)action;
			this.panel=null;
			action.setValues(getPanel(), state);
		}
	}

	/**
	 * Default constructor.  Do not use.
	 */
	private ActionInstance()
	{
		super();
	}

	/**
	 * Requires a non-null action.
	 */
	public void eventReceived(EventObject e) {
		action.eventReceived(e);
		
	}

}
