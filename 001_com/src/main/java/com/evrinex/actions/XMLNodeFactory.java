package com.evrinex.actions;

import com.evrinex.util.Debug;
import com.evrinex.util.DynamicLoader;
import com.evrinex.util.FileSupport;
import com.evrinex.util.Log;
import com.evrinex.util.Properties;
import com.evrinex.util.Text;
import com.evrinex.util.XMLSupport;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Convenience class for creating XMLNodes from xml files and then instantiating the appropriate
 * actions or triggers.
 */
class XMLNodeFactory 
{
  /**
   * Validation is on unless the "xml_validity_check" property is set to something other than
   * "true", compared case-insensitively.
   */
  private static final boolean doValidityCheck;
  static
  {
    String validityStr = Properties.get("xml_validity_check");
    // A missing property counts as true, so validation is the default. Any other value, such as
    // "false" or "no", turns it off.
    doValidityCheck = "true".equalsIgnoreCase(validityStr) || validityStr == null;
  }
  
  /**
   * Returns a list of all of the actions listed in all of the xml files
   * in the xml/ui folder.
   * If a file is not valid, it will be ignored.  For more robust behavior
   * set the "xml_validity_check" property to false.
   * @return a List of all of the actions listed in all of the xml files in the xml/ui folder,
   * or null if there are no xml files.
   */
  static List<Node> getXMLNodes()
  {
    // This stays null when no files are found, so callers must handle null. If files exist but
    // every one fails, the result is an empty list instead.
    ArrayList<Node> list = null;
    File[] xmlFiles = getXMLFiles();
    
    if (xmlFiles == null || xmlFiles.length == 0)
    {
      Log.log.warning(Text.get("no_xml_files"));
    }
    else
    {
      list = new ArrayList<Node>();
      for (int i = 0; i < xmlFiles.length; i++)
      {
        // A file that fails is logged and skipped, so one bad file does not stop the rest from
        // loading. Files that are not actions or triggers also return null here and are logged the
        // same way.
        Node node = createNode(xmlFiles[i], doValidityCheck);
        if(node == null)
        {
          Log.log.severe(Text.get("xml_file.error", null, 
              new Object[] {xmlFiles[i]}));
          Debug.debug.severe("Cannot load XML file "+xmlFiles[i]);
        }
        else 
        {
          list.add(node);
        }
      }
    }
    
    return list;
  }
  
  /**
   * Returns a Node created from the specified file, with validity checking.  
   * Returns null if the node cannot be created.
   * @param file the file from which to create the xml node.
   * @return a Node created from the specified file, or null.
   */
  static Node load(File file)
  {
    // This always validates, whatever the "xml_validity_check" property says.
    return createNode(file, true);
  }
  
  /**
   * Returns an array of xml files from the xml directories, or null if none are found.
   * @return an array of xml files from the xml directories, or null if none are found.
   */
  private static File[] getXMLFiles()
  {
    // With no "xml_location" property set, the folder is "xml/ui".
    String xmlLocation = Properties.get("xml_location", "xml/ui");
    
    /* Build a list of directories to search for xml files */
    File[] xmlDirs = {FileSupport.getDirectory(xmlLocation), 
                      new File(FileSupport.getBlueBoxLocation(), "xml")};

    /* search the locations to get all of the xml files */
    List<File> fileList = new LinkedList<File>();
    // The configured folder is searched first, then "xml" under the blue box location. Results are
    // merged in that order, and a file name present in both folders yields two entries.
    for (File xmlDir : xmlDirs)
    {
      // skip directories that don't exist so that a missing folder
      // doesn't stop loading.
      if (xmlDir != null && xmlDir.exists() && xmlDir.isDirectory())
      {
        // Only regular files whose names end in ".xml" are kept, and the match is case-sensitive,
        // so "A.XML" is skipped.
        File[] xmlFiles = xmlDir.listFiles(new FileFilter() {public boolean accept(File pathname) {return pathname.isFile() && pathname.getName().endsWith(".xml");}});
        for (File file : xmlFiles)
          fileList.add(file);
      }
    }        
    
    // No files gives null rather than an empty array.
    if (fileList.isEmpty())
    {
      return null;
    }
    
    /* finally copy the list into an array of files and return it */
    return fileList.toArray(new File[fileList.size()]);
  }
  
  /**
   * Returns a fully constructed Node if the specified xml file represented
   * a valid action or trigger description, and null otherwise.
   * @param file the xml file describing the action or trigger.
   * @param doValidityCheck true if the xml should be read for errors (xml must
   * match xsd).
   * @return a fully constructed Node if the specified xml file represented
   * a valid action or trigger description, and null otherwise.
   */
  private static Node createNode(File file, boolean doValidityCheck)
  {
    Node node = null;
    Element root = XMLSupport.readFile(file, doValidityCheck);
    if (root == null) {
      Log.log.warning(Text.get("xml_file.error", null, 
          new Object[] {file.getName()}));
      Debug.debug.warning("Cannot load XML file "+file.getName());
      return node;
    }
    
    // The root element must be named "description". Any other root returns null without a message
    // here.
    if (! "description".equals(root.getName())) 
    {
      return node;
    }
    
    // title node should be first in the document and should only appear for actions and triggers
    Element titleNode = XMLSupport.getNode(root, PREFIX, PREFIX + ":title", Element.class);
    if (titleNode == null)
    {
      return node;  // only produce nodes for action and triggers
    }
    
    Map<String, String> titleMap = getLocaleMap(titleNode);
    
    Element sectionNode = XMLSupport.getNode(root, PREFIX, PREFIX + ":section", Element.class);
    String sectionID = null;
    Map<String, String> sectionName = null;
    if (sectionNode != null) 
    {
      // getTextTrim takes only the section element's own text, not the text of its label child.
      sectionID = sectionNode.getTextTrim();
      Element label = XMLSupport.getNode(sectionNode, PREFIX, PREFIX + ":label", Element.class);
      if (label == null) {
        // the default value is the ID.
        sectionName = new HashMap<String,String>();
        // The null key holds the default, as getLocaleMap does, so a lookup in any locale falls
        // back to the section ID.
        sectionName.put(null, sectionID);
      } else {
        sectionName = getLocaleMap(label);
      }
    }

    String type = XMLSupport.getAttributeValue(root, PREFIX, "@type");
    // Any type other than exactly "trigger", including a missing attribute, builds an action.
    boolean trigger = "trigger".equals(type);
    
    String id = XMLSupport.getAttributeValue(root, PREFIX, "@id");
    
    Element options = XMLSupport.getNode(root, PREFIX, PREFIX + ":options", Element.class);

    XMLNode xmlNode = new XMLNode(options);
    
    Element code = XMLSupport.getNode(root, PREFIX, PREFIX + ":code", Element.class);
    // A code element takes precedence, so a file with both code and class elements becomes a
    // Jython node and the class is ignored.
    if (code == null)
    {
      // the script would appear as a code element
      // since it is not, the only other thing (currently) that should be here is a class element
      Element clazz = XMLSupport.getNode(root, PREFIX, PREFIX + ":class", Element.class);
      if (clazz == null)
      {
        // if there is no class either, then this is just a documentation only element
        // (for developers) so we can ignore it.
        return node;
      }
      // The class element's id attribute holds the fully qualified class name to load.
      String name = XMLSupport.getAttributeValue(clazz, PREFIX, "@id");
      
      if (trigger)
      {
        node = createTrigger(name, id, titleMap, xmlNode, sectionID, sectionName);
      }
      else
      {
        // Either array is null when there are no input or output elements, or when none of their
        // classes load.
        Class[] inputClasses = getClasses(XMLSupport.getNodes(root, PREFIX, PREFIX + ":input", Element.class));
        Class[] outputClasses = getClasses(XMLSupport.getNodes(root, PREFIX, PREFIX + ":output", Element.class));
        node = createAction(name, id, titleMap, xmlNode, inputClasses, outputClasses,
                            sectionID, sectionName);
      }
    }
    else
    {
      if (trigger)
      {
        try {
          // Construction failures are only logged, and node stays null.
          node = new XMLJythonTrigger(id, titleMap, xmlNode, code, sectionID, sectionName);
        }
        catch(Exception e) {
          Debug.debug.warning("Failed to instantiate " + id);
          Debug.debug.info(e.getMessage());
        }
      }
      else
      {
        Class[] inputClasses = getClasses(XMLSupport.getNodes(root, PREFIX, PREFIX + ":input", Element.class));
        Class[] outputClasses = getClasses(XMLSupport.getNodes(root, PREFIX, PREFIX + ":output", Element.class));
        
        try {
          node = new XMLJythonAction(id, titleMap, xmlNode, code, inputClasses, 
              outputClasses, sectionID, sectionName);
        }
        catch(Exception e) {
          Debug.debug.warning("Failed to instantiate " + id);
          Debug.debug.info(e.getMessage());
        }
      }
    }
    
    return node;
  }
  
  /**
   * Retrieve the Class objects for the Class names given.
   * @param list the element List from which to get the class name.
   * @return the Class objects for the Class names given.
   */
  private static Class[] getClasses(List<Element> list) 
  {
    // Callers receive null, never an empty array, when there is nothing to load.
    if(list == null || list.isEmpty()) {
      return null;
    }
    
    List<Class> classes = new ArrayList<Class>(list.size());
    for(Element element : list) {
      String className = element.getTextTrim();
      // Blank names are skipped, and classes that fail to load are logged and dropped. The result
      // can therefore be shorter than the list: three inputs with one unknown class give an array
      // of two.
      if(className != null && className.length() > 0) {
        try {
          Class classObject = DynamicLoader.loadClass(className);
          classes.add(classObject);
        } catch(ExceptionInInitializerError eiie) {
          Log.log.severe("XMLNodeFactory.getClasses: Initialization error");
          Log.log.info(eiie.toString());
        } catch(LinkageError le) {
          Log.log.severe("XMLNodeFactory.getClasses: Linkage error");
          Log.log.info(le.toString());
        } catch(ClassNotFoundException cnfe) {
          Log.log.severe("XMLNodeFactory.getClasses: Class not found");
          Log.log.info(cnfe.toString());
        }
      }
    }
    
    if(!classes.isEmpty()) {
      Class[] results = new Class[classes.size()];
      return classes.toArray(results);
    } else {
      return null;
    }
  }

  /**
   * The class must be public, extend XMLAction, and have a public constructor taking exactly
   * (String, Map, XMLNode, Class[], Class[], String, Map), because getConstructor finds only
   * public constructors.
   */
  private static Node createAction(String className, String id, Map<String, String> titleMap, 
                                   XMLNode xmlNode, Class[] inputClasses, 
                                   Class[] outputClasses, String sectionID, 
                                   Map<String, String> sectionName)
  {
    Node result = null;
    try
    {
      Class clazz = DynamicLoader.loadClass(className);
      // make sure the class is an XMLAction.
      if (! XMLAction.class.isAssignableFrom(clazz))
      {
        return null;
      }
      
      Constructor<?> con = clazz.getConstructor(String.class, Map.class,
                                                XMLNode.class, Class[].class, Class[].class, 
                                                String.class, Map.class);
      if (con == null)
      {
        return null;
      }
      XMLAction action = (XMLAction)con.newInstance(id, titleMap, xmlNode, inputClasses,
                                                    outputClasses, sectionID, sectionName);
      result = action;
    }
    catch (ClassNotFoundException cnfe)
    {
      Debug.debug.severe("XMLNodeFactory.createActionNode() failed to load "+className);
    }
    catch (NoSuchMethodException nsme)
    {
      Debug.debug.severe("XMLNodeFactory.createActionNode() failed to find "+className+
      "(String, Element, XMLNode, String, String[]");
    }
    catch(SecurityException se) {
      Debug.debug.severe("XMLNodeFactory.createAction() - SecurityException");
      Debug.debug.info(se.toString());
    } catch(Exception e) {
      Debug.debug.severe("XMLNodeFactory.createAction() threw exception.");
      Debug.debug.info(e.toString());
    } catch(NoClassDefFoundError ncdfe) {
      Debug.debug.severe("XMLNodeFactory.createAction() threw NoClassDefFoundError looking for " + className);
      Debug.debug.info(ncdfe.toString());
    }
    
    return result;
  }
  
  /**
   * The constructor must be public and take exactly (String, Map, XMLNode, String, Map), the same
   * order as XMLTrigger's constructor.
   */
  private static Node createTrigger(String className, String id, Map<String, String> titleMap, 
      XMLNode xmlNode, String sectionID, Map<String, String> sectionName)
  {
    Node result = null;
    try
    {
      Class clazz = DynamicLoader.loadClass(className);
      // make sure the class is an XMLTrigger
      if (! XMLTrigger.class.isAssignableFrom(clazz))
      {
        return null;
      }
      
      Constructor<?> con = clazz.getConstructor(String.class, Map.class, XMLNode.class, 
                                                String.class, Map.class);
      if (con == null)
      {
        return null;
      }
      result = (XMLTrigger)con.newInstance(id, titleMap, xmlNode, sectionID, sectionName);
    }
    catch (ClassNotFoundException cnfe)
    {
      Debug.debug.severe("XMLNodeFactory.createActionNode() failed to load "+className);
    }
    catch (NoSuchMethodException nsme)
    {
      Debug.debug.severe("XMLNodeFactory.createActionNode() failed to find "+className+
      "(String, Element, XMLNode, String, String[]");
    }
    catch(SecurityException se) {
      Debug.debug.severe("XMLNodeFactory.createAction() - SecurityException");
      Debug.debug.info(se.toString());
    } catch(Exception e) {
      Debug.debug.severe("XMLNodeFactory.createAction() threw exception.");
      Debug.debug.info(e.toString());
    } catch(NoClassDefFoundError ncdfe) {
      Debug.debug.severe("XMLNodeFactory.createTrigger() threw NoClassDefFoundError looking for " + className);
      Debug.debug.info(ncdfe.toString());
    }
    
    return result;
  }

  /**
   * Returns a map of locales to localized title or 
   * section descriptions.  Element is assumed to contain a default 
   * value along with any child elements that contain language specific
   * values. An element map with no language specific text would return
   * a Map with one name, no locale, and element.getTextTrim().  A XML
   * file that contained "french" and "english" values would contain
   * three entries for locale: null with the element.getTextTrim() 
   * value and "fr" and "en" entries with value of the fr or en titles.
   * @param element the element from which to get the locale Map.
   * @return the locale map for the specified element.
   */
  private static Map<String, String> getLocaleMap(Element element) 
  {
    // The null key holds the element's own trimmed text and serves as the fallback for every
    // locale.
    Map<String, String> map = new HashMap<String, String>();
    
    String defaultString = element.getTextTrim();
    // put the default key value of null into the map.
    map.put(null, defaultString);
    
    List<Element> localizedNodes = XMLSupport.getNodes(element, PREFIX, PREFIX + ":text", Element.class);
        
    if (localizedNodes == null)
    {
      return map;
    }
    
    for (Element node : localizedNodes)
    {
      String langOnNode = XMLSupport.getAttributeValue(node, PREFIX, 
          "@lang");
      // Keys are the lang attribute values, such as "fr" or "fr_CA", and XMLTrigger builds keys in
      // that form. When two text elements share a lang, the later one wins.
      map.put(langOnNode, node.getTextTrim());
    }
        
    return map;
  }  
    
  
  /**
   * This is the namespace prefix used in every element and attribute lookup in this class.
   */
  private static final String PREFIX = "a";
  
  private XMLNodeFactory()
  {
    // prevent instantiation
  }

  
}
