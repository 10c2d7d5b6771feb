package com.evrinex.workflows.tests;

import com.evrinex.util.Debug;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jdom.Element;

/**
 * A factory for various tests.
 */
public class TestFactory {
    /*
     * e.g.
     * 
     * <tests> <suffix value="htm" operator="==" /> <header value="&lt;html&gt;"
     * offset="0" operator="==" /> </tests>
     * 
     * <tests conditional="||"> <tests conditional="||"> <suffix value="htm"
     * operator="==" /> <suffix value="html" operator="==" /> </tests>
     * <header value="&lt;html&gt;" offset="0" operator="==" /> </tests>
     */

    /**
     * A short TESTS string.
     */
    private static final String TESTS = "tests";

    /**
     * A short CONDITIONAL string.
     */
    private static final String CONDITIONAL = "conditional";

    /**
     * A short HEADER string.
     */
    private static final String HEADER = "header";

    /**
     * A short SUFFIX string.
     */
    private static final String SUFFIX = "suffix";

    /**
     * A short VALUE string.
     */
    private static final String VALUE = "value";

    /**
     * A short OFFSET string.
     */
    private static final String OFFSET = "offset";

    /**
     * A short OPERATOR string.
     */
    private static final String OPERATOR = "operator";

    /**
     * A short CRITERIA string.
     */
    private static final String CRITERIA = "criteria";

    /**
     * Find any criteria tests at the root element, and return some sort of
     * composite test.
     * 
     * @param e
     *            the criteria element, containing test children.
     * @return a suitable Test object, or null if none is declared.
     */
    public static Test create(Element e) {
        // Only a criteria element is expected here; this check runs only when assertions are
        // enabled.
        assert e.getName().equals(CRITERIA);
        Element child = null;
        Test test = null;
        // Only the first kind found counts, in the order header, suffix, tests; any other children
        // are ignored, so several tests must sit inside one tests element.
        if ((child = e.getChild(HEADER, e.getNamespace())) != null) {
            test = createHeaderTest(child);
        } else if ((child = e.getChild(SUFFIX, e.getNamespace())) != null) {
            test = createSuffixTest(child);
        } else if ((child = e.getChild(TESTS, e.getNamespace())) != null) {
            test = createTestsTest(child);
        }
        return test;
    }

    /**
     * Create the best-fit test object starting at a particular element in the
     * grammar.
     * 
     * @param e
     *            the Element to parse and create a Test for.
     * @return a suitable Test object, or null if the element is not a test.
     */
    private static Test createTest(Element e) {
        Test test = null;
        // getName is the local name, so the namespace plays no part in choosing the test.
        if (e.getName().equals(SUFFIX)) {
            test = createSuffixTest(e);
        } else if (e.getName().equals(HEADER)) {
            test = createHeaderTest(e);
        } else if (e.getName().equals(TESTS)) {
            test = createTestsTest(e);
        }
        return test;
    }

    /**
     * Create a HeaderTest object; the operator defaults to "==" if the
     * grammar doesn't specify one.
     * 
     * @param e
     *            the element holding a HeaderTest declaration in the grammar.
     * @return a suitable HeaderTest test object, or null if the value is
     *         missing or the offset is not a valid integer.
     */
    private static Test createHeaderTest(Element e) {
        String operator = e.getAttributeValue(OPERATOR);
        String offset = e.getAttributeValue(OFFSET);
        String value = e.getAttributeValue(VALUE);
        Test test = null;
        if (value != null && value.length() > 0) {
            try {
                // A missing offset attribute also makes parseInt throw, so the test is dropped and
                // null is returned. Characters outside US-ASCII become the charset's substitute
                // byte rather than their own bytes.
                test = new HeaderTest(value.getBytes("US-ASCII"), Integer
                        .parseInt(offset),
                        operator == null || operator.length() == 0 ? "==" : operator);
            } catch (NumberFormatException nfe) {
                Debug.debug.severe(offset + " in XML file is not a valid integer.");
            } catch (UnsupportedEncodingException e1) {
                Debug.debug.severe(e1.getMessage());
            }
        }
        return test;
    }

    /**
     * Create a suitable SuffixTest object, using the default operator "==" or
     * whatever the grammar specifies.
     * 
     * @param e
     *            the element holding a SuffixTest declaration in the grammar.
     * @return a suitable SuffixTest test object, or null if the value is
     *         missing.
     */
    private static Test createSuffixTest(Element e) {
        String operator = e.getAttributeValue(OPERATOR);
        String value = e.getAttributeValue(VALUE);
        Test test = null;
        if (value != null && value.length() > 0) {
            if (operator == null || operator.length() == 0)
                operator = "==";
            test = new SuffixTest(value, operator);
        }
        return test;
    }

    /**
     * Create a Tests object holding an arbitrary number of other tests, using a
     * list of smaller tests joined with a particular operator, defaulting to
     * "and" or whatever the grammar specifies. Never returns null.
     * 
     * @param e
     *            the element holding an assortment of subtests in the grammar.
     * @return a suitable Tests test object, not null.
     */
    private static Test createTestsTest(Element e) {
        String conditional = e.getAttributeValue(CONDITIONAL);
        if (conditional == null || conditional.length() == 0)
            conditional = "and";
        conditional = conditional.toLowerCase(Locale.ENGLISH);
        List<Test> tests = new ArrayList<Test>();
        List<?> children = e.getChildren();
        // Children that are unrecognised or invalid yield null and are skipped, so the list may
        // end up empty.
        for (Iterator<?> i = children.iterator(); i.hasNext();) {
            Element child = (Element) i.next();
            Test test = createTest(child);
            if (test != null)
                tests.add(test);
        }
        return new Tests(tests, conditional);
    }

    /**
     * Private constructor.
     */
    private TestFactory() {
    }
}
