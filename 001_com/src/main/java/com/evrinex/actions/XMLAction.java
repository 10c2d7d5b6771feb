/*
 * Wraps an action described in XML. It keeps the options node that supplies the panel, a section
 * id, and locale-keyed maps for the display name and the section path. Name and section lookups
 * try the most specific locale key first, then shorter keys, and finally the entry stored under a
 * null key.
 */
package com.evrinex.actions;

import com.evrinex.util.Globals;

import java.util.Locale;
import java.util.Map;

import javax.swing.JPanel;

/**
 * A wrapper class for the XML based actions. It will allow the construction
 * of XML based actions.
 */
public abstract class XMLAction extends Action {
	private final XMLNode xmlNode;
	private final String sectionID;
	private final Map<String,String> sectionName;
	/**
	 * Keys are locale parts joined with underscores, such as "en_US" or "en", with the null key as
	 * the default.
	 */
	private final Map<String,String> nameMap; // the map of names based on the locale
	
	
	public XMLAction(String id, Map<String,String> name, XMLNode options, Class[] inputClasses,
			Class[] outputClasses, String sectionID, Map<String,String> sectionName) throws InstantiationException {
		super(id, inputClasses, outputClasses);
		
		this.xmlNode = options;
		this.sectionID = sectionID;
		this.sectionName = sectionName;
		this.nameMap = name;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		if (nameMap == null)
			return null;
		
		String name = null;
		String[] locale = getLocale ();

		// Example: the locale parts {"fr","CA"} skip the three-part key, then try "fr_CA", then
		// "fr", then the null key.
		if (locale.length >= 3) {
			name = nameMap.get(locale[0] + "_" + locale[1] + "_" + locale[2]);
			if (name != null)
				return name;
		}

		if (locale.length >= 2) {
			name = nameMap.get(locale[0] + "_" + locale[1]);
			if (name != null)
				return name;
		}
		
		if (locale.length >= 1) {
			name = nameMap.get(locale[0]);
			if (name != null)
				return name;
		}
		return nameMap.get(null);
	}

	/**
	 * {@inheritDoc}
	 */
	public JPanel getPanel() {
		return xmlNode.getPanel();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getSectionID () {
		return sectionID;
	}
	
	public String[] getSectionNames() {
		if (sectionName == null)
			return null;

		Locale locale = Globals.getLocale ();
		if (locale == null)
			return null;

		String language = locale.getLanguage();
		String country = locale.getCountry();
		String variant = locale.getVariant();
		String result = null;
		
		if (country != null && variant != null) {
			result = sectionName.get (language + "_" + country + "_" + variant);
		} 
		
		if (result == null && country != null) {
			result = sectionName.get(language + "_" + country);
		}
		
		if (result == null) {
			result = sectionName.get(language);
		}

		if (result == null) {
			result = sectionName.get (null);
		}
		
		if (result == null)
			return null;

		// Section names are dot-separated paths, so "Tools.Text" gives {"Tools","Text"}. When no
		// key matches, the result is null rather than an empty array.
		return result.split ("\\.");
	}

}
