package com.evrinex.util;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

/**
 * The Java XML parsing classes are fully optimized for parsing XML files. This
 * class wraps those capabilities in arbitrary classes that meet the HE needs.
 * This only contains static methods, so clients cannot create instances of this
 * class.
 */
public class XMLSupport {

	/**
	 * Standard English localization string.
	 */
	private static final String EMPTYSTRING = "";

	/**
	 * String key for text indicating that the filename is not a file.
	 */
	private static final String NOT_FILE = "greenbox.not_file";

	/**
	 * String key for text indicating that the file is not readable.
	 */
	private static final String NOT_READABLE = "greenbox.not_readable";

	/**
	 * String key for text indicating that the XML file is invalid.
	 */
	private static final String XML_ERR = "xml_file.error";

	/**
	 * String key for text indicating that the the XPath query has failed.
	 */
	private static final String XPATH_ERR = "xpath.error";

	/**
	 * The class constructor is private so clients cannot create instances of
	 * this class.
	 */
	private XMLSupport() {
	}

	/**
	 * Opens an XML file as a JDOM tree.
	 * 
	 * @param checkValidity
	 *            flag indicating whether to check the XML file against a schema.
	 *            If false, don't check; if true, check against the schema
	 * @param xmlFile
	 *            The file containing the XML document
	 * @return Element The root element of the document if successful; otherwise null
	 */
	public static Element readFile(File xmlFile, boolean checkValidity) {

	    // Null comes back for a null file, a non-file, an unreadable file or a parse failure. Only
	    // the logs tell these cases apart.
	    Element xmlRoot = null;

		/*
		 * Make sure we have a valid filename to work against.
		 */
		if (xmlFile == null) {
			return null;
		}

		/*
		 * Make sure that a filename is associated with the object.
		 */
		if (!xmlFile.isFile()) {
			// The path is passed as argument {0} of the localized message.
			Log.log.warning(Text.get(NOT_FILE, null,
					new Object[] { xmlFile.getPath() }));
			// The debug log always gets the English text, whatever the locale.
			Debug.debug.warning(xmlFile.getPath() + " is not a file.");
			return null;
		}

		/*
		 * Make sure that the file is actually accessible.
		 */
		if (!xmlFile.canRead()) {
			Log.log.warning(Text.get(NOT_READABLE, null,
					new Object[] { xmlFile.getPath() }));
			Debug.debug.warning(xmlFile.getPath() + " is not readable.");
			return null;
		}
		
		// Use the Xerces SAX parser, validating if requested.
		SAXBuilder saxBuilder = new SAXBuilder("org.apache.xerces.parsers.SAXParser", checkValidity);
		
		// Do not resolve external entities in the parsed document.
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false) ;
		// With both entity features off, the parser does not pull in content from outside the
		// parsed file.
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false) ;
		
		// actually use Schema
		saxBuilder.setFeature("http://apache.org/xml/features/validation/schema", checkValidity) ;
		
		// should point to ui/Schema.xsd
		File schema = new File( Properties.get("greenbox.home"), "xml/ui/Schema.xsd") ;
		// Map the document namespace to the local schema file.
		saxBuilder.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation",
				"urn:Autodesk:Server " + schema.toURI().toString() ) ;

		// Build and parse the XML file.
		Document doc = null ;
		// The schema is located under the "greenbox.home" property. If that property is unset, the
		// path "xml/ui/Schema.xsd" resolves against the working directory.
		try {
			// Any exception is caught here, including validation errors when checkValidity is
			// true. doc then stays null.
			doc = saxBuilder.build(xmlFile);
		}
		catch (Exception e) {         
			Log.log.warning(Text.get(XML_ERR, null,
					new Object[] { xmlFile.getPath() }));
			Log.log.info(e.toString());
			Debug.debug.warning("Cannot load XML file " + xmlFile.getPath());
			Debug.debug.info(e.toString());
		}
		
		if(null != doc)
	   		xmlRoot = doc.getRootElement();

		 return(xmlRoot) ;
	}

	/**
	 * Returns a list of nodes that match the specified XPath query.
	 * 
	 * @param xmlRoot
	 *            The root element of the XML document in which to search
	 * @param prefix
	 *            The prefix of the expected namespace
	 * @param xpath
	 *            The XPath query used to find desired information
	 * @return The list of object matching the XPath query; or null if there are no matches
	 */
	public static List getNodes(Element xmlRoot, String prefix, String xpath) {

	    // Null is returned for a null root or query and after an XPath error. A valid query with
	    // no matches returns whatever selectNodes gives, which is a list rather than null.
	    List list = null;
	    
		/*
		 * Make sure we can actually work with the parameters.
		 */
		if (xmlRoot == null || xpath == null) {
			return null;
		}

		/*
		 * Convert the string to a real XPath object.
		 */
		try {
			XPath xp = XPath.newInstance(xpath);
			/*
			 * If the user specified a namespace, then we should set it up.
			 */
			if (!XMLSupport.EMPTYSTRING.equals(prefix)) {
				Namespace namespace = xmlRoot.getNamespace();
				String uri = namespace.getURI();
				// A root element in no namespace has an empty URI, and then no binding is added.
				if (!XMLSupport.EMPTYSTRING.equals(uri)) {
					xp.addNamespace(prefix, uri);
				}
			}

			list = xp.selectNodes(xmlRoot);
		}
		catch (JDOMException e) {
			Log.log.warning(Text.get(XPATH_ERR));
			Log.log.info(e.toString());
			Debug.debug.warning(Text.get(XPATH_ERR));
			Debug.debug.info(e.toString());
		}

		return (list);
	}

	/**
	 * Returns a list of nodes that match the specified XPath query.
	 * 
	 * @param <T>
	 *            the type of class that will be returned
	 * @param	xmlRoot
	 *            The root element of the XML document in which to search
	 * @param prefix
	 *            The prefix of the expected namespace
	 * @param xpath
	 *            The XPath query used to find desired information
	 * @param type
	 *            The class of acceptable items
	 * @return The list of object matching the XPath query; or null if there are no matches
	 */
	public static <T> List<T> getNodes(Element xmlRoot, String prefix, String xpath, Class<T> type) {
	    
	    List<T> newList = null ;
	    
	    List list = getNodes(xmlRoot, prefix, xpath) ;
	    if(null != list) {
		    // Matches are appended in the order selectNodes returned them.
		    newList = new LinkedList<T>() ; 
		    for (Object obj : list) {
		    	// Matches of another type are dropped silently. Asking for Attribute.class with a
		    	// query that selects elements gives an empty list, not null.
		    	if (type.isInstance(obj)) {
		    		((LinkedList<T>) newList).addLast(type.cast(obj));
		    	}
		    }
	    }
	    
		/*
		 * Return the new list of matching objects.
		 */
		return (newList);
	}

	/**
	 * Returns the specified XML node that matches the specified XPath query.
	 * 
	 * @param xmlRoot
	 *            The root element of the XML document in which to search
	 * @param prefix
	 *            The prefix of the expected namespace
	 * @param xpath
	 *            The XPath query used to find desired information
	 * @return The first Node/Attribute matching the XPath query or null if
	 *         no nodes match the query.
	 */
	public static Object getNode(Element xmlRoot, String prefix, String xpath) {
		Object obj = null;

		/*
		 * Make sure we can actually work with the parameters.
		 */
		if (xmlRoot == null || xpath == null) {
			return null;
		}

		/*
		 * Convert the string to a real XPath object.
		 */
		try {
			XPath xp = XPath.newInstance(xpath);
			/*
			 * If the user specified a namespace, then we should set it up.
			 */
			if (!XMLSupport.EMPTYSTRING.equals(prefix)) {
				Namespace namespace = xmlRoot.getNamespace();
				String uri = namespace.getURI();
				if (!XMLSupport.EMPTYSTRING.equals(uri)) {
					xp.addNamespace(prefix, uri);
				}
			}

			// Only the first match is kept. No match leaves obj null.
			obj = xp.selectSingleNode(xmlRoot);
		}
		catch (JDOMException e) {
			Log.log.warning(Text.get(XPATH_ERR));
			// Unlike getNodes, this logs the exception message at warning level.
			Log.log.warning(e.getMessage());
			Debug.debug.warning(Text.get(XPATH_ERR));
			Debug.debug.warning(e.getMessage());
		}

		/*
		 * Return the selected node.
		 */
		return (obj);
	}

	/**
	 * Returns the specified XML node that matches the specified XPath query.
	 * 
	 * @param <T>
	 *            The type of the returned object.
	 * @param xmlRoot
	 *            The root element of the XML document in which to search
	 * @param prefix
	 *            The prefix of the expected namespace
	 * @param xpath
	 *            The XPath query used to find desired information
	 * @param type
	 *            The class of object that is requested
	 * @return The first Node/Attribute matching the XPath query and being an
	 *         instance of the specified class, or null if there are no matching
	 *         nodes.
	 */
	public static <T> T getNode(Element xmlRoot, String prefix, String xpath, Class<T> type) {

	    T ret = null ;
	    Object obj = getNode(xmlRoot, prefix, xpath) ;
		// isInstance is false for null, so no match and a match of the wrong type both give null.
		if (type.isInstance(obj)) {
			ret = type.cast(obj);
		}
		/*
		 * Return the selected node.
		 */
		return (ret);
	}

	/**
	 * Returns the specified attribute of the matching XML node that matches the
	 * specified XPath query.
	 * 
	 * @param xmlRoot
	 *            The root element of the XML document in which to search
	 * @param prefix
	 *            The prefix of the expected namespace
	 * @param xpath
	 *            The XPath query used to find desired information
	 * @return A String representing the value of the the specified attribute,
	 *         or null if the XPath query had no matches.
	 */
	public static String getAttributeValue(Element xmlRoot, String prefix, String xpath) {

	    String result = null ;
	    // A query that selects an element or text instead of an attribute gives null, the same as
	    // no match.
	    Attribute attr = XMLSupport.getNode(xmlRoot, prefix, xpath, Attribute.class);
		if (null != attr) {
			result = attr.getValue();
		}
		
		return (result);
	}

	/**
	 * Returns the specified attributes of the matching XML nodes
	 * that match the specified XPath query.
	 * 
	 * @param xmlRoot
	 *            The root element of the XML document in which to search
	 * @param prefix
	 *            The prefix of the expected namespace
	 * @param xpath
	 *            The XPath query used to find desired information
	 * @return The array of the values of the selected attributes, or
	 *         null if there were no matches
	 */
	public static String[] getAttributeValues(Element xmlRoot, String prefix, String xpath) {

	    String[] result = null ;
	    List<Attribute> list = XMLSupport.getNodes(xmlRoot, prefix, xpath, Attribute.class);
		// An empty match list yields null, not an empty array.
		if (list != null && !list.isEmpty()) {
		    int i=0;
		    result = new String[list.size()];
			for (Attribute attr : list) {
				// Array order follows the order of the matches.
				result[i++] = attr.getValue();
			}
		}

		return (result);
	}
}
