package com.evrinex.actions;

import com.evrinex.ui.Panel;
import com.evrinex.util.Globals;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Locale;
import java.util.Map;

import javax.swing.JPanel;

/**
 * A generic node with an ID, as well as events.
 *
 */
abstract class Node implements EventListener
{ 
	private final String id;

	/**
	 * Constructs this object.
	 * @param id The ID of the node.
	 * @throws InstantiationException If the NodeFactory was unable to create
	 *                                this object.
	 */
	public Node(String id) throws InstantiationException
	{
		this.id=id;
	}

	/**
	 * Called when the object is first created.
	 */
	public void initialize() { /* Do nothing. */ }

	/**
	 * Called to get the name of the Node. Subclasses should override this if
	 * the name of the class won't be the same for all instances.
	 * @return The name.
	 */
	public abstract String getName();
	
	/**
	 * Called to choose the JPanel to use in the GUI.
	 * @return The JPanel.
	 */
	public abstract JPanel getPanel();
	
	/**
	 * Returns the unique ID of the Node.
	 * @return The ID.
	 */
	public String getID() { return id; }
	
	/**
	 * Returns a string specifying the section for this node.
	 * @return The section name.
	 */
	public abstract String getSectionID();
	
	/**
	 * Null means this node supplies no display name for its section. NodeFactory then keeps any
	 * other node's non-null name for the same section.
	 */
	public String[] getSectionNames()
	{
		return null;
	}
	
	/**
	 * Called to get the options of this Node.
	 * @return A map of the options, or null.
	 */
	public Map<String, Object> getValues(JPanel panel)
	{
		// Only com.evrinex.ui.Panel instances carry options. Other panels yield null here and are
		// ignored by setValues().
		if (panel instanceof Panel)
		return ((Panel)panel).getOptions();
		return null;
	}

	/**
	 * Called to set the options of this Node.  Subclasses should override
	 * this if they keep data in instance variables outside of the JPanel.
	 * @param map The map of options to use.
	 */
	public void setValues(JPanel panel, Map<String, Object> map)
	{
		if (panel instanceof Panel)
		((Panel)panel).setOptions(map);
	}
	
	/**
	 * Does nothing. Subclasses should override this if they are listening
	 * for events.
	 * @param e The event that occured.
	 */
	public void eventReceived(EventObject e)
	{
		// Do nothing.
	}

	/**
	 * Returns the current locale as language, country and variant parts.
	 * @return The locale parts, or null if no locale is set.
	 */
	protected String[] getLocale()
	{
		// Returns null when Globals has no locale set.
		Locale locale=Globals.getLocale();
		if(locale==null) return null;

		String language=locale.getLanguage();
		String country=locale.getCountry();
		String variant=locale.getVariant();
		if(country!=null)
		{
			if(variant!=null)
			{
				return new String[] { language, country, variant };
			} else
			{
				return new String[] { language, country };
			}
		} else
		{
			return new String[] { language };
		}
	}
}
