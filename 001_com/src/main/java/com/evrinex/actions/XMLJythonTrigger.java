/*
 * A trigger whose behaviour is Jython source taken from the text of an XML code element. Both runs
 * and received events go to the single JythonNode built in the constructor.
 */
package com.evrinex.actions;

import com.evrinex.objects.IOObject;

import java.util.EventObject;
import java.util.Map;

import org.jdom.Element;

class XMLJythonTrigger extends XMLTrigger {
	private final JythonNode code;
	
	
	public XMLJythonTrigger(String id, Map<String,String> name, XMLNode options, Element code, String sectionID,
			Map<String,String> sectionName) throws InstantiationException {
		super(id, name, options, sectionID, sectionName);
		
		this.code = new JythonNode (code.getText());
	}

	/**
	 * {@inheritDoc}
	 */
	protected IOObject runImpl(Map<String, Object> values, WorkflowDelegate input) {
		// The workflow delegate is passed where an action would pass its IOObject input.
		return code == null ? null : code.run (values, input);
	}

	/**
	 * {@inheritDoc}
	 */
	public void eventReceived (EventObject e) {
		if (code != null)
			code.eventReceived(e);
	}

}
