/*
 * Resolves a trigger's display name and section path from locale maps built by XMLNodeFactory, and
 * hands the panel off to the wrapped XMLNode. Both lookups go from the most specific locale key to
 * the least specific one, then fall back to the null key, which holds the element's default text.
 */
package com.evrinex.actions;

import com.evrinex.util.Globals;

import java.util.Locale;
import java.util.Map;

import javax.swing.JPanel;

/**
 * An XMLTrigger is a Trigger that is created from an XMLNode.
 */
public abstract class XMLTrigger extends Trigger
{
  private final XMLNode xmlNode;
  private final String sectionID;
  private final Map<String, String> sectionName;
  private final Map<String, String> nameMap;
  
  /**
   * XMLNodeFactory.createTrigger looks up this exact parameter list (String, Map, XMLNode, String,
   * Map) by reflection, so subclasses must keep a public constructor with it or loading yields no
   * trigger.
   */
  public XMLTrigger(String id, Map<String, String> name, XMLNode options, String sectionID,
                    Map<String, String> sectionName)
      throws InstantiationException
  {
    super(id);
    xmlNode = options;
    this.sectionID = sectionID;
    this.sectionName = sectionName;
    nameMap = name;
  }
  
  @Override
  public String getName() {
    if (nameMap == null) {
      return null;
    }
    String name = null;
    // try to find the locale specific name
    String[] locale = getLocale();
    if (locale.length >= 3) {
      name = nameMap.get(locale[0] + "_" + locale[1] + "_" + locale[2]);
      if (name != null) {
        return name;
      }
    }
    if (locale.length >= 2) {
      name = nameMap.get(locale[0] + "_" + locale[1]);
      if (name != null) {
        return name;
      }
    }
    if (locale.length >= 1) {
      name = nameMap.get(locale[0]);
      if (name != null) {
        return name;
      }
    }
    return nameMap.get(null);
  }

  @Override
  public JPanel getPanel()
  {
    return xmlNode.getPanel();
  }

  @Override
  public String getSectionID()
  {
    return sectionID;
  }

  @Override
  public String[] getSectionNames()
  {
    if (sectionName == null) {
      return null;
    }
    Locale locale = Globals.getLocale();
    if (locale == null) {
      return null;
    }
    String language = locale.getLanguage();
    String country = locale.getCountry();
    String variant = locale.getVariant();
    String result = null;
    if (country != null && variant != null) {
      result = sectionName.get(language +"_"+ country +"_"+ variant);
    }
    if (result == null && country != null) {
      result = sectionName.get(language +"_"+ country);
    }
    if (result == null) {
      result = sectionName.get(language);
    }
    if (result == null) {
      result = sectionName.get(null);
    }
    if (result == null) {
      return null;
    }
    // A dotted section name such as "Tools.Mesh" becomes the path {"Tools","Mesh"}.
    return result.split("\\.");  // property string to array
  }

}
