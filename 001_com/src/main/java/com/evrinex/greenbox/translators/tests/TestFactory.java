/*
 * Builds a tree of Test objects from a JDOM criteria element. create looks for a header child,
 * then a suffix child, then a tests child, and builds only the first one it finds. A tests element
 * goes through createTest for each of its children and combines them in a Tests node. An unknown
 * element, a missing value or a parse failure yields null, so callers must handle a null result.
 */
package com.evrinex.greenbox.translators.tests;

import com.evrinex.util.Debug;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jdom.Element;

public class TestFactory
{
    private static final String TESTS = "tests";
    private static final String CONDITIONAL = "conditional";
    private static final String CRITERIA = "criteria";
    private static final String SUFFIX = "suffix";
    private static final String HEADER = "header";
    private static final String OPERATOR = "operator";
    private static final String VALUE = "value";
    private static final String OFFSET = "offset";
    
    public static Test create(Element root)
    {
        // This check runs only when assertions are enabled; otherwise an element with any name is
        // accepted.
        assert root.getName().equals(CRITERIA);
        // Children are looked up in the root's own namespace, so a header child in another
        // namespace is not found.
        Element child = root.getChild(HEADER, root.getNamespace());
        if (child != null)
            return createHeaderTest(child);

        child = root.getChild(SUFFIX, root.getNamespace());
        if (child != null)
            return createSuffixTest(child);

        child = root.getChild(TESTS, root.getNamespace());
        if (child != null)
            return createTestsTest(child);
        
        // With no recognised child, the caller gets null rather than a test that always passes.
        return null;
    }

    /**
     * Unlike create, this dispatches on the element's own name, which lets it handle each child of
     * a tests element.
     */
    private static Test createTest(Element child)
    {
        if (child.getName().equals(SUFFIX))
            return createSuffixTest(child);
        else if (child.getName().equals(HEADER))
            return createHeaderTest(child);
        else if (child.getName().equals(TESTS))
            return createTestsTest(child);
        else return null;
    }

    private static Test createHeaderTest(Element root)
    {
        String opStr = root.getAttributeValue(OPERATOR);
        String offsetStr = root.getAttributeValue(OFFSET);
        String valueStr = root.getAttributeValue(VALUE);
        // A missing or empty value attribute produces no test.
        if (valueStr == null || valueStr.length() == 0)
            return null;

        try {
            // The value is taken as ASCII bytes, so "PK" compares two bytes. A missing offset
            // reaches parseInt as null and is caught as a NumberFormatException. An absent or
            // empty operator defaults to "==".
            return new HeaderTest(valueStr.getBytes("US-ASCII"), Integer.parseInt(offsetStr),
                                  (opStr == null || opStr.length() == 0) ? "==" : opStr);
        } catch (NumberFormatException nfe) {
            Debug.debug.severe(offsetStr + " in XML file is not a valid integer.");
            return null;
        } catch (UnsupportedEncodingException uee) {
            Debug.debug.severe(uee.getMessage());
            return null;
        }
    }

    private static Test createSuffixTest(Element root)
    {
        String opStr = root.getAttributeValue(OPERATOR);
        String valueStr = root.getAttributeValue(VALUE);
        if (valueStr == null || valueStr.length() == 0)
            return null;
        
        return new SuffixTest(valueStr, 
        		              (opStr == null || opStr.length() == 0) ? "==" : opStr);
    }

    private static Test createTestsTest(Element root)
    {
        // The combining operator comes from the conditional attribute and defaults to "and"; Tests
        // lowercases it in its constructor.
        String opStr = root.getAttributeValue(CONDITIONAL);
        if (opStr == null || opStr.length() == 0)
            opStr = "and";
        opStr.toLowerCase(Locale.ENGLISH);

        List<Test> tests = new ArrayList<Test>();
        final List children = root.getChildren();
        // Children that build to null are skipped, so Tests can receive an empty list.
        for (Object aChild : children) {
            Test test = createTest((Element) aChild);
            if (test != null)
                tests.add(test);
        }
        return new Tests(tests, opStr);
    }

    private TestFactory()
    {
        
    }
}
