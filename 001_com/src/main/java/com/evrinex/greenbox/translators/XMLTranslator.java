package com.evrinex.greenbox.translators;

import com.evrinex.greenbox.translators.tests.Test;
import com.evrinex.greenbox.translators.tests.TestFactory;
import com.evrinex.util.Debug;
import com.evrinex.util.Properties;
import com.evrinex.util.XMLSupport;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

//---------------------------------------------------------------------------
// XMLTranslator.java: The Translator implementation based on the contents
//                of an XML file. This class provides the input and output
//                types, flags and suffixes as described in the XML file
//---------------------------------------------------------------------------

/**
 * Translator implementation backed by an XML file.
 */
public abstract class XMLTranslator extends Translator {

    // the prefix for XML files
    private static final String XML_PREFIX =
        Properties.get("greenbox.xml.prefix");

    // the XPath used to find the translator ID 
    private static final String TRANSLATOR_ID =
        Properties.get("greenbox.translator.id");

    // the XPath used to find the input suffix
    private static final String INPUT_SUFFIX =
        Properties.get("greenbox.input.suffix",
            "/at:translator/at:input/at:filetype/@suffix");

    // the XPath used to find the output suffix
    private static final String OUTPUT_SUFFIX =
        Properties.get("greenbox.output.suffix",
            "/at:translator/at:output/at:filetype/@suffix");

    // the property holding the XPath to find the node indicating which
    // applications are authorized to invoke this translator
    private static final String AUTHORIZATION_XPATH =
        "greenbox.translator.authorization";

    // the XPath used to get the value of the input type
    private static final String INPUT_TYPE =
        Properties.get("greenbox.input");

    // the XPath used to get the value of the output type
    private static final String OUTPUT_TYPE =
        Properties.get("greenbox.output");

    // the XPath used to get the input flag
    private static final String INPUT_FLAG =
        Properties.get("greenbox.input.flag");

    // the XPath used to get the output flag
    private static final String OUTPUT_FLAG =
        Properties.get("greenbox.output.flag");

    // the XPath used to get the criteria node
    private static final String CRITERIA =
        Properties.get("greenbox.input.criteria",
            "/at:translator/at:input/at:criteria");

    // the DOM node containing all XML data of this translator
    private final Element xmlRoot;

    // the limit value read from the XML data (0 if absent or invalid)
    private int limit = 0;

    //---------------------------------------------------------------------------
    // Instance methods
    //---------------------------------------------------------------------------

    // Store the root element in the passed-in DOM document, to which this
    // Translator will delegate all queries, and read the limit value.

    protected XMLTranslator(Element root) {

        // Must be set first, because getNode and getAttributeValue below read xmlRoot.
        this.xmlRoot = root;

        // A missing limit node leaves limit at 0.
        Element limitNode = getNode("/at:translator/at:limit",
            Element.class);
        if (limitNode != null) {

            String limitStr = limitNode.getTextTrim();

            if (limitStr != null) {
                try {
                    // Surrounding whitespace is already trimmed, so " 25 " gives 25. Empty or
                    // non-numeric text is caught and yields 0.
                    limit = Integer.parseInt(limitStr);
                } catch (NumberFormatException nfe) {
                    Debug.debug
                        .warning("Failed to parse the limit value in "
                            + getAttributeValue(TRANSLATOR_ID));
                    limit = 0;
                }
            }

        }

    }

    @Override
    public int getLimit() {
        return limit;
    }

    // Convenience method for retrieving a node of the specified type.

    private final <T> T getNode(String xpath, final Class<T> type) {
        // Every XPath here is evaluated against this translator's own root, using the XML_PREFIX
        // namespace prefix.
        return XMLSupport.getNode(xmlRoot, XML_PREFIX, xpath, type);
    }

    @Override
    public String getAuthorizedApplications() {

        // The XPath is looked up from the properties on each call.
        String authorization_xpath = Properties
            .get(AUTHORIZATION_XPATH);

        Element authorizationNode = getNode(authorization_xpath,
            Element.class);

        // With no authorization node, getTranslationPairs lists the pair without any applications.
        if (authorizationNode == null) {
            return null;
        }

        return authorizationNode.getTextTrim();
    }

    // Helpers that evaluate the supplied XPath expression against the XML
    // data of this translator, using XMLSupport::getAttributeValue or
    // XMLSupport::getAttributeValues().

    final String getAttributeValue(String xpath) {
        return XMLSupport.getAttributeValue(xmlRoot, XML_PREFIX, xpath);
    }

    String[] getAttributeValues(String xpath) {
        return XMLSupport.getAttributeValues(xmlRoot, XML_PREFIX, xpath);
    }

    // Return this Translator's identifier.

    @Override
    String getID() {
        // Translators uses this value as the key of its ID map.
        return getAttributeValue(TRANSLATOR_ID);
    }

    // Return an array of input type names, each one a string
    // representing a file type that can be read by this Translator on
    // input.

    @Override
    String[] getInputTypes() {
        // Each input type returned here is paired with every output type when the translator is
        // registered.
        return getAttributeValues(INPUT_TYPE);
    }

    // Return an array of output type names, each one a string
    // representing a file type that can be written by this Translator
    // on output.

    @Override
    String[] getOutputTypes() {
        return getAttributeValues(OUTPUT_TYPE);
    }

    // Return the command-line flag used for the input of this Translator.

    @Override
    String getInputFlag() {
        return getAttributeValue(INPUT_FLAG);
    }

    // Return the command-line flag used for the output of this Translator.

    @Override
    String getOutputFlag() {
        return getAttributeValue(OUTPUT_FLAG);
    }

    // Return an array of all possible file suffixes associated with this
    // Translator's input files.

    private String[] inputSuffixes = null;

    @Override
    public String[] getInputSuffixes() {

        // Computed once and cached. An absent or empty attribute returns null without caching, so
        // it is re-read on later calls.
        if (inputSuffixes == null) {

            String suffixes = getAttributeValue(INPUT_SUFFIX);
            if (suffixes == null || suffixes.length() == 0) {
                return null;
            }

            // Splits at word boundaries, dropping the blank separators. For example, "dwg dxf"
            // gives ["dwg", "dxf"].
            BreakIterator iter = BreakIterator.getWordInstance();
            List<String> list = new ArrayList<String>();
            iter.setText(suffixes);
            int start = iter.first();
            for (int end = iter.next(); end != BreakIterator.DONE; end = iter
                .next()) {

                if (suffixes.substring(start, end).trim().length() > 0) {
                    list.add(suffixes.substring(start, end));
                }

                start = end;

            }

            inputSuffixes = list
                .toArray(new String[list.size()]);
        }

        // Returns a clone so callers cannot alter the cached array.
        return inputSuffixes == null ? null
            : inputSuffixes.clone();
    }

    private String[] outputSuffixes = null;

    @Override
    public String[] getOutputSuffixes() {

        // Same caching and splitting rules as getInputSuffixes.
        if (outputSuffixes == null) {

            String suffixes = getAttributeValue(OUTPUT_SUFFIX);
            if (suffixes == null || suffixes.length() == 0) {
                return null;
            }

            BreakIterator iter = BreakIterator.getWordInstance();
            List<String> list = new ArrayList<String>();
            iter.setText(suffixes);
            int start = iter.first();
            for (int end = iter.next(); end != BreakIterator.DONE; end = iter
                .next()) {

                if (suffixes.substring(start, end).trim().length() > 0) {
                    list.add(suffixes.substring(start, end));
                }

                start = end;

            }

            outputSuffixes = list
                .toArray(new String[list.size()]);
        }

        return outputSuffixes == null ? null
            : outputSuffixes.clone();
    }

    // Find and return the Test, if any, that determines whether this
    // translator should be applied to a given input file.

    @Override
    Test getTest() {

        Element criteriaNode = getNode(CRITERIA, Element.class);

        // A translator without criteria gives no Test and so takes no part in file-type detection.
        if (criteriaNode == null) {
            return null;
        }

        return TestFactory.create(criteriaNode);
    }

    // Return the identity of this Translator.

    @Override
    public abstract String getIdentity();

    /**
     * Translators registers a translator only when this returns true.
     */
    @Override
    public abstract boolean canExecute();

    // Build a Process object that will perform this translator's task.

    @Override
    public abstract com.evrinex.util.Process createProcess(String[] cmdArray);

}
