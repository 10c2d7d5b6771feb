package com.evrinex.greenbox.translators;

import com.evrinex.util.Properties;
import com.evrinex.util.XMLSupport;

import java.io.File;

import org.jdom.Element;

/**
 * A class for generating Translators from xml elements or from xml files.
 * 
 */
public class TranslatorFactory {
	private static final String APPLICATION_XPATH = "greenbox.application";

	/**
	 * Read once when the class loads.
	 */
	private static final String XML_PREFIX = Properties.get("greenbox.xml.prefix");

	// ---DEBUGGING---
	private static boolean DO_VALIDITY_CHECK = true;

	// ---MAIN---
	static {
		String validityStr = Properties.get("greenbox.validity_check");
		// Validation stays on when the property is missing. Only a value other than "true" (in any
		// case) turns it off.
		if (validityStr != null && !validityStr.equalsIgnoreCase("true")) {
			DO_VALIDITY_CHECK = false;
		} else {
			DO_VALIDITY_CHECK = true;
		}
	}

	private TranslatorFactory() {
	}

	// Returns a Translator object (null if failure)
	public static Translator newInstance(File xmlFile) {
		Element root = XMLSupport.readFile(xmlFile, DO_VALIDITY_CHECK);
		return newInstance(root);
	}

	// Returns a Translator object (null if failure)
	public static Translator newInstance(Element root) {
		if (root == null) {
			return null;
		}

		// Returns null when the application node is absent. Otherwise its trimmed text is passed
		// as the command.
		Element node = XMLSupport.getNode(root, XML_PREFIX,
				Properties.get(APPLICATION_XPATH), Element.class);
		if (node != null) {
			String command = node.getTextTrim();
			return new CommandLineTranslator(command, root);
		}

		return null;
	}
}
