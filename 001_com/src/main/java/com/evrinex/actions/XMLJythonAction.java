package com.evrinex.actions;

import com.evrinex.objects.IOObject;

import java.util.EventObject;
import java.util.Map;

import org.jdom.Element;

/**
 * A wrapper class for the Jython based actions. It will allow the construction
 * of Jython based actions.
 */
class XMLJythonAction extends XMLAction {
	private final JythonNode code;
	
	
	public XMLJythonAction(String id, Map<String,String> name, XMLNode options, Element code, Class[] inputClasses,
			Class[] outputClasses, String sectionID, Map<String,String> sectionName) throws InstantiationException {
		super(id, name, options, inputClasses, outputClasses,sectionID, sectionName);
		
		// Only the element's own text is used as the script.
		this.code = new JythonNode (code.getText());
	}

	/**
	 * {@inheritDoc}
	 */
	protected IOObject runImpl(Map<String, Object> values, IOObject input, WorkflowDelegate del) {
		// The script receives the option values and the previous action's output, but not the
		// delegate.
		return code == null ? null : code.run (values, input);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void eventReceived (EventObject e) {
		// Events, including StopEvent, are forwarded to the script node.
		if (code != null)
			code.eventReceived(e);
	}

}
